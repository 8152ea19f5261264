/*
 * Exercises the Team tab of a hacklab screen, the HacklabRegistrationFragment on page 3 of
 * ViewHacklabEvent's ViewPager, and the RegisterTeam form it opens. The tests cover creating,
 * joining by code, leaving, editing, removing a member, retrying a failed lookup, sharing the code
 * and ignoring a late reply. Server state is seeded directly through call, so only the step under
 * test goes through the UI. Frames are paused for every test, so each wait moves the clock with
 * settle or frame instead of idling. Confirmation dialogs are accepted with yes.
 */
package com.apps.hacklabgh.hacklabconnect

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.apps.hacklabgh.hacklabconnect.activities.RegisterTeam
import com.apps.hacklabgh.hacklabconnect.activities.ViewHacklabEvent
import com.apps.hacklabgh.hacklabconnect.fragments.HacklabRegistrationFragment
import com.apps.hacklabgh.hacklabconnect.utils.HacklabEvent
import com.apps.hacklabgh.hacklabconnect.utils.Team
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.AppLink

/**
 * Each team test starts from newUser, with the first user created in a test acting as leader, and
 * from logIn for whichever user is driving the tab.
 */
class TeamTest : AppTest() {

    /**
     * The progress views animate without end: with frames drawn as soon as they are asked for, idling
     * the looper never ends. Frames are drawn only as the clock moves, so waits move it (settle).
     */
    @Before
    fun pauseFrames() {
        // Runs before every test here, since each one reaches the tab's progress views.
        ShadowChoreographer.setPaused(true)
    }

    @Test
    fun teamTabShowsTheMembersTeam() {
        // The leader is seeded first, then a second user joins through the invite reply rather
        // than the UI.
        val code = registerTeam(newUser())
        joinTeam(newUser(KOFI, name = "Kofi Boateng", gender = 1), code)
        logIn(KOFI)
        // The member's own team is shown as theirs even with no code stored.
        prefs.teamCode = 0
        val tab = openTeamTab(1).page()
        settle("the team") { tab.shows(R.id.team_container) }
        // Opening the tab looks the team up on the back end and stores its code again.
        assertEquals(code, prefs.teamCode)
        assertEquals("Code Warriors", tab.text(R.id.team_name))
        assertEquals(code.toString(), tab.text(R.id.team_code))
        assertEquals("Leave Team", tab.text(R.id.join_team))
        // Two rows, for the leader and the member who joined.
        assertEquals(2, tab.findViewById<RecyclerView>(R.id.team_members).adapter!!.itemCount)
        assertFalse(tab.shows(R.id.progress_view))
    }

    @Test
    fun teamTabDependsOnTheHacklab() {
        val code = registerTeam(newUser()); logIn()
        // The user's team is for hacklab 1: hacklab 3 offers registration, hacklab 2 is closed.
        val open = openTeamTab(3).page()
        settle("the register panel") { open.shows(R.id.registration_container) }
        assertFalse(open.shows(R.id.team_container))
        // An unknown code there keeps the team the user has.
        enterCode(open, "999")
        settle("the refusal") { ShadowToast.getTextOfLatestToast() == "No Team with this code" }
        // A rejected lookup does not touch the stored team code.
        assertEquals(code, prefs.teamCode)
        val closed = openTeamTab(2).page()
        settle("the closed notice") { closed.shows(R.id.registration_closed) }
        assertFalse(closed.shows(R.id.registration_container))
    }

    /**
     * The register button on the tab starts RegisterTeam. Confirming there creates a team led by
     * the current user, stores its code and finishes the form, and the tab shows the leader's
     * panel once it is resumed.
     */
    @Test
    fun createTeamRegistersStoresTheCodeAndTheTabShowsIt() {
        val id = newUser(); logIn()
        val controller = teamTab(1)
        val tab = controller.get().page()
        settle("the register panel") { tab.shows(R.id.registration_container) }
        tab.findViewById<View>(R.id.team_register).performClick()
        val create = nextStarted()!!
        assertEquals(RegisterTeam::class.java.name, create.component!!.className)
        val register = launch<RegisterTeam>(create)
        register.fill("Code Warriors", "Crop prices by SMS")
        register.findViewById<View>(R.id.register_team).performClick()
        yes()
        settle("the team") { register.isFinishing }
        val team = backEnd.teams.single()
        assertEquals("Code Warriors", team["team_name"])
        assertEquals(id, team["id_of_team_leader"])
        // The back end returns the code as a string while prefs store it as an Int, so the two are
        // compared as text.
        assertEquals(team["team_code"], prefs.teamCode.toString())
        assertEquals("Team Registered", ShadowToast.getTextOfLatestToast())

        // The test relies on this pause and resume to make the still-open tab look the team up
        // again.
        controller.pause().resume()
        settle("the leader's panel") { tab.text(R.id.join_team) == "Edit Team" && tab.shows(R.id.team_container) }
        assertEquals(team["team_code"], tab.text(R.id.team_code))
    }

    /**
     * A name of only spaces counts as empty, so no confirmation dialog opens. A second team for
     * the same hacklab is refused by the back end, whose message is shown as a toast, while the
     * form stays open and the existing team and code are kept.
     */
    @Test
    fun createTeamNeedsBothFieldsAndShowsTheRefusal() {
        val code = registerTeam(newUser()); logIn()
        // Built by hand with the extras the tab passes for a new team, which are edit_team false
        // and the hacklab id.
        val register = launch<RegisterTeam>(Intent(app, RegisterTeam::class.java)
            .putExtra("edit_team", false).putExtra("hacklab_event_id", 1))
        register.fill("   ", "Crop prices by SMS")
        register.findViewById<View>(R.id.register_team).performClick()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        register.fill("Second Team", "Another idea")
        register.findViewById<View>(R.id.register_team).performClick()
        yes()
        settle("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("You already have a team for Hacklab Accra 2019", ShadowToast.getTextOfLatestToast())
        assertFalse(register.isFinishing)
        assertEquals(1, backEnd.teams.size)
        assertEquals(code, prefs.teamCode)
    }

    /**
     * A valid code first shows the team with Join Team and no share button. Joining lists the new
     * member after the leader, stores the code and sends one team push carrying that code.
     */
    @Test
    fun joinByCodeShowsTheTeamThenJoinsIt() {
        val code = registerTeam(newUser())
        val id = newUser(KOFI, name = "Kofi Boateng", gender = 1); logIn(KOFI)
        val tab = openTeamTab(1).page()
        settle("the register panel") { tab.shows(R.id.registration_container) }
        enterCode(tab, code.toString())
        settle("the team to join") { tab.shows(R.id.team_container) }
        assertEquals("Code Warriors", tab.text(R.id.team_name))
        assertEquals("Join Team", tab.text(R.id.join_team))
        assertFalse(tab.shows(R.id.share))

        tab.findViewById<View>(R.id.join_team).performClick()
        yes()
        settle("the join") { tab.text(R.id.join_team) == "Leave Team" }
        assertEquals(listOf("1", id), members(code))
        assertEquals(code, prefs.teamCode)
        assertEquals(2, tab.findViewById<RecyclerView>(R.id.team_members).adapter!!.itemCount)
        settle("the team push") { backEnd.pushesOf("send_team_push").isNotEmpty() }
        assertEquals(code.toString(), backEnd.pushesOf("send_team_push").single()["team_code"])
    }

    /**
     * A blank code and one that is not a number are refused at once with a toast and no settle. An
     * unknown code is refused by the back end. Cancelling a found team returns to the register
     * panel without joining.
     */
    @Test
    fun joinByCodeRejectsBlankAndUnknownCodesAndCanBeCancelled() {
        val code = registerTeam(newUser())
        newUser(KOFI); logIn(KOFI)
        val tab = openTeamTab(1).page()
        settle("the register panel") { tab.shows(R.id.registration_container) }
        enterCode(tab, " ")
        assertEquals("Invalid Team Code", ShadowToast.getTextOfLatestToast())
        // Clearing the toast record ensures the next assertion sees a new toast and not the one
        // before it.
        ShadowToast.reset()
        enterCode(tab, "12ab")
        assertEquals("Invalid Team Code", ShadowToast.getTextOfLatestToast())

        enterCode(tab, "999")
        settle("the refusal") { ShadowToast.getTextOfLatestToast() == "No Team with this code" }
        assertFalse(tab.shows(R.id.team_container))
        assertEquals(true, tab.shows(R.id.registration_container))

        enterCode(tab, code.toString())
        settle("the team to join") { tab.shows(R.id.team_container) }
        tab.findViewById<View>(R.id.cancel_team).performClick()
        assertEquals(true, tab.shows(R.id.registration_container))
        // Only the leader is still a member after the cancel.
        assertEquals(listOf("1"), members(code))
    }

    /**
     * A member who leaves sees the register panel again, is removed on the back end, has the
     * stored code reset to 0 and causes one team push.
     */
    @Test
    fun leaveTeamRemovesTheMember() {
        val code = registerTeam(newUser())
        joinTeam(newUser(KOFI, name = "Kofi Boateng", gender = 1), code)
        logIn(KOFI)
        val tab = openTeamTab(1).page()
        settle("the team") { tab.text(R.id.join_team) == "Leave Team" && tab.shows(R.id.team_container) }
        tab.findViewById<View>(R.id.join_team).performClick()
        yes()
        settle("the register panel") { tab.shows(R.id.registration_container) }
        assertFalse(tab.shows(R.id.team_container))
        assertEquals(listOf("1"), members(code))
        assertEquals(0, prefs.teamCode)
        settle("the team push") { backEnd.pushesOf("send_team_push").isNotEmpty() }
        assertEquals(code.toString(), backEnd.pushesOf("send_team_push").single()["team_code"])
    }

    /**
     * For the leader the join button reads Edit Team and starts RegisterTeam with the team as a
     * parcelable, and the form comes up filled from it. Saving updates the name and description on
     * the back end. Reopening the form lists only the other member, who can be removed. By the end
     * there are two team pushes, both for this team's code.
     */
    @Test
    fun leaderEditsTheTeamAndRemovesAMember() {
        val code = registerTeam(newUser())
        joinTeam(newUser(KOFI, name = "Kofi Boateng", gender = 1), code)
        logIn()
        val tab = openTeamTab(1).page()
        settle("the leader's panel") { tab.text(R.id.join_team) == "Edit Team" && tab.shows(R.id.team_container) }
        tab.findViewById<View>(R.id.join_team).performClick()
        val edit = nextStarted()!!
        assertEquals("Code Warriors", edit.getParcelableExtra<Team>("team")!!.name)

        val register = launch<RegisterTeam>(edit)
        assertEquals("Code Warriors", register.findViewById<TextView>(R.id.team_name).text.toString())
        register.fill("Code Queens", "Crop prices by USSD")
        register.findViewById<View>(R.id.register_team).performClick()
        yes()
        settle("the update") { register.isFinishing }
        assertEquals("Code Queens", backEnd.team(code)!!["team_name"])
        assertEquals("Crop prices by USSD", backEnd.team(code)!!["project_description"])

        // The leader is not listed; the other member can be removed.
        val again = launch<RegisterTeam>(edit)
        val members = again.findViewById<RecyclerView>(R.id.members)
        assertEquals(1, members.adapter!!.itemCount)
        // The form is never attached to a window, so its list is laid out by hand before the row
        // is read.
        val row = members.row(0)
        assertEquals("Kofi Boateng", row.text(R.id.name_text))
        row.findViewById<View>(R.id.remove_team_member).performClick()
        yes()
        settle("the removal") { members.adapter!!.itemCount == 0 }
        assertEquals(listOf("1"), members(code))
        settle("the team pushes") { backEnd.pushesOf("send_team_push").size == 2 }
        assertEquals(listOf(code.toString(), code.toString()), backEnd.pushesOf("send_team_push").map { it["team_code"] })
    }

    /**
     * With the back end stopped the lookup fails and a retry button shows. Once the back end is
     * started again and the app is pointed back at it, a retry loads the leader's panel.
     */
    @Test
    fun aFailedTeamLookupOffersARetry() {
        val code = registerTeam(newUser()); logIn()
        backEnd.stop()
        val tab = openTeamTab(1).page()
        settle("the retry button") { tab.shows(R.id.retry) }
        AppLink.pointAt(backEnd.start())
        tab.findViewById<View>(R.id.retry).performClick()
        settle("the leader's panel") { tab.text(R.id.join_team) == "Edit Team" && tab.shows(R.id.team_container) }
        assertEquals(code.toString(), tab.text(R.id.team_code))
    }

    /**
     * The lookup is sent to a server that reads it but never answers. The screen is then destroyed
     * before the connection is closed, so the failure arrives after the fragment is gone.
     */
    @Test
    fun aLookupAnsweredAfterTheScreenIsLeftIsIgnored() {
        val code = registerTeam(newUser())
        newUser(KOFI); logIn(KOFI)
        val controller = teamTab(1)
        val tab = controller.get().page()
        settle("the register panel") { tab.shows(R.id.registration_container) }
        val silent = silentServer()
        AppLink.pointAt(silent.localPort)
        enterCode(tab, code.toString())
        // Waits until the lookup has actually reached the silent server, so the screen is torn
        // down while the request is in flight.
        val pending = silent.nextRequest()
        controller.pause().stop().destroy()
        pending.close(); silent.close()
        // The failed lookup comes back to a screen that is gone, and changes nothing.
        repeat(3) { Thread.sleep(100); frame() }
    }

    /**
     * Share starts a chooser that wraps a send intent whose text is the code with a fixed prefix.
     */
    @Test
    fun shareSendsTheTeamCode() {
        val code = registerTeam(newUser()); logIn()
        val tab = openTeamTab(1).page()
        settle("the team") { tab.shows(R.id.team_container) }
        tab.findViewById<View>(R.id.share).performClick()
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Team Code: $code", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    // ---- helpers ----

    /** Registers "Code Warriors" for hacklab 1 through the stand-in and returns its code. */
    private fun registerTeam(leaderId: String): Int =
        call("register_for_hacklab", "id_of_team_leader" to leaderId, "project_description" to "Crop prices by SMS",
            "team_name" to "Code Warriors", "hacklab_event_id" to 1).toJsonObject().int("team_code")!!

    /**
     * Records an accepted invite (status 1) for the team's registration id, so the member joins
     * without going through the UI.
     */
    private fun joinTeam(memberId: String, code: Int) {
        call("respond_to_invite", "member_id" to memberId, "registration_id" to backEnd.team(code)!!["id"]!!,
            "hacklab_event_id" to 1, "status" to 1)
    }

    /**
     * Member ids in the order the back end stores them, which puts the leader first in these
     * tests.
     */
    @Suppress("UNCHECKED_CAST")
    private fun members(code: Int) = (backEnd.team(code)!!["team_members"] as List<Map<String, String>>).map { it["id"] }

    /** A hacklab's screen with its Team tab selected. */
    private fun teamTab(hacklab: Int): ActivityController<ViewHacklabEvent> {
        // The hacklab shown is built from the back end's own record, so its name, pic and about
        // text match the server.
        val h = backEnd.hacklabs.single { it["id"] == hacklab.toString() }
        val intent = Intent(app, ViewHacklabEvent::class.java)
            .putExtra("hacklab_event", HacklabEvent(hacklab, h["name"]!!, h["pic"]!!, h["about"]!!))
        val controller = Robolectric.buildActivity(ViewHacklabEvent::class.java, intent).setup()
        frame() // the ViewPager creates its pages when first laid out
        // Index 3 is the Team tab, and selecting it only takes effect once the pager has pages.
        controller.get().findViewById<ViewPager>(R.id.viewpager).currentItem = 3
        // Lays out the selected page so its fragment's view exists before the tests read it.
        frame()
        return controller
    }

    /**
     * For tests that do not need to drive the screen's lifecycle.
     */
    private fun openTeamTab(hacklab: Int) = teamTab(hacklab).get()

    /**
     * Expects exactly one registration fragment among the screen's fragments and returns its root
     * view.
     */
    private fun ViewHacklabEvent.page(): View =
        supportFragmentManager.fragments.filterIsInstance<HacklabRegistrationFragment>().single().requireView()

    /**
     * Opens the code dialog, types the code, confirms, then draws a frame so any local refusal
     * toast is already shown on return.
     */
    private fun enterCode(tab: View, code: String) {
        tab.findViewById<View>(R.id.code_register).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.team_code)!!.setText(code)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frame()
    }

    /**
     * Accepts whichever alert dialog opened last, then draws a frame so its handler has run.
     */
    private fun yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frame()
    }

    private fun RegisterTeam.fill(name: String, description: String) {
        findViewById<EditText>(R.id.team_name).setText(name)
        findViewById<EditText>(R.id.project_description).setText(description)
    }

    /**
     * True only for VISIBLE, so both INVISIBLE and GONE read as hidden.
     */
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * A fixed exact size of 1080 by 5000 gives the unattached list room to bind its rows. A
     * position that was not laid out has no holder and fails the non-null assertion.
     */
    private fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 5000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private companion object {
        const val KOFI = "kofi@hacklab.example"
    }
}
