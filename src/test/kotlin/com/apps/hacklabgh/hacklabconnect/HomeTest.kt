/*
 * Checks Home once a logged-in user is stored: the toolbar title, the three tab labels, the
 * fragment class behind each pager page, and the profile bottom sheet opened from the toolbar
 * picture. The log-out test goes through the confirm dialog twice. Declining must leave the prefs
 * and the screen as they were. Accepting must clear the stored user and the cached notifications,
 * start Login and finish Home.
 */
package com.apps.hacklabgh.hacklabconnect

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.apps.hacklabgh.hacklabconnect.activities.Home
import com.apps.hacklabgh.hacklabconnect.activities.Login
import com.apps.hacklabgh.hacklabconnect.fragments.HacklabEventFragment
import com.apps.hacklabgh.hacklabconnect.fragments.NotificationFragment
import com.apps.hacklabgh.hacklabconnect.fragments.TimelineFragment
import com.apps.hacklabgh.hacklabconnect.offline.DatabaseOperations
import com.apps.hacklabgh.hacklabconnect.utils.NotificationItem
import com.apps.hacklabgh.hacklabconnect.views.ProfileDialogFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 6 (home screen) and 7 (log out). */
class HomeTest : AppTest() {

    /** Taps the toolbar picture and returns the profile sheet's view. */
    private fun Home.openProfile(): View {
        // The sheet is shown through the fragment manager, so the looper is idled before it is
        // looked up under "ActionBottomDialog". The cast fails if some other fragment holds that
        // tag.
        findViewById<View>(R.id.user_image)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return (supportFragmentManager.findFragmentByTag("ActionBottomDialog") as ProfileDialogFragment).requireView()
    }

    @Test
    fun homeShowsTheToolbarTheThreeTabsAndTheProfile() {
        newUser()
        logIn()
        val home = launch<Home>()
        assertEquals("Hacklab Connect", home.findViewById<Toolbar>(R.id.toolbar)!!.title)
        val tabs = home.findViewById<TabLayout>(R.id.tabs)!!
        assertEquals(listOf("Timeline", "Events", "Alerts"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pager = home.findViewById<ViewPager>(R.id.viewpager)!!
        // Pages are found through the FragmentPagerAdapter tag form for indexes 0 to 2. A missing
        // page gives null and fails the comparison.
        assertEquals(listOf(TimelineFragment::class, HacklabEventFragment::class, NotificationFragment::class).map { it.java },
            (0..2).map { home.supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:$it")?.javaClass })

        val profile = home.openProfile()
        assertEquals("Ama Mensah", profile.findViewById<TextView>(R.id.profile_name)!!.text.toString())
        assertEquals("ama@hacklab.example", profile.findViewById<TextView>(R.id.profile_email)!!.text.toString())
    }

    @Test
    fun logOutAsksThenClearsTheUserAndTheCacheAndOpensLogin() {
        newUser()
        logIn()
        val db = DatabaseOperations(app)
        // A cached notification gives log-out something to clear, and the count of 0 afterwards
        // checks that it was cleared.
        db.setNotification(db, NotificationItem("Welcome", "Hacklab starts soon", "", 1_000L))
        val home = launch<Home>()

        home.openProfile().findViewById<View>(R.id.logout)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you want to logout?", shadowOf(asked).message.toString())
        // The negative button must change nothing: the user stays logged in and no activity is
        // started.
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.isLoggedIn)
        assertNull(nextStarted())

        home.openProfile().findViewById<View>(R.id.logout)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the positive button, prefs.id reads as an empty string, the notification table is
        // empty and Login is the next activity started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.isLoggedIn)
        assertEquals("", prefs.id)
        assertEquals(0, db.getNotifications(db).size)
        assertEquals(Login::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(home.isFinishing)
    }
}
