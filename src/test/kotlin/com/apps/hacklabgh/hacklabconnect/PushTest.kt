/*
 * Checks how the app handles incoming pushes. Each test hands a data message or a new device token
 * to a freshly created MyFirebaseMessagingService, then inspects the local notification store, the
 * system tray, the shared preferences and the back end. The last test also opens Home and checks
 * how NotificationFragment orders the stored alerts, marks them read and reacts to taps.
 */
package com.apps.hacklabgh.hacklabconnect

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.hacklabgh.hacklabconnect.activities.Home
import com.apps.hacklabgh.hacklabconnect.activities.ViewPost
import com.apps.hacklabgh.hacklabconnect.fragments.NotificationFragment
import com.apps.hacklabgh.hacklabconnect.pushnotifications.MyFirebaseMessagingService
import com.apps.hacklabgh.hacklabconnect.utils.database
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    /**
     * Builds and creates a new service on every call, so no service state carries over from one
     * push to the next.
     */
    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /** Delivers a data push as FCM would. */
    private fun push(vararg data: Pair<String, String>) {
        // FCM data payloads are string to string, so each pair becomes a string extra of the
        // Bundle the RemoteMessage is built from.
        service().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        Thread.sleep(5) // stored items are keyed by their time
    }

    /**
     * A getter rather than a stored value, so each read queries the database again and reflects
     * every push made so far.
     */
    private val stored get() = app.database.let { it.getNotifications(it) }

    /**
     * A like push is stored with its fields and isRead false, and it posts one system notification
     * with the same title and text. The team code of 42 is left as it was.
     */
    @Test
    fun aPushIsStoredAndShownAsASystemNotification() {
        prefs.teamCode = 42
        push("title" to "Kofi has liked your post", "message" to "Hello all", "pic" to "", "type" to "like", "post_id" to "7")

        val item = stored.single()
        assertEquals(listOf("Kofi has liked your post", "Hello all", "like", "7", false),
            listOf(item.title, item.message, item.type, item.postId, item.isRead))
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Kofi has liked your post", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hello all", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(42, prefs.teamCode)
    }

    /**
     * Unlike the like push, remove_team resets the team code to 0 and raises reloadRegistration,
     * and the message is still stored.
     */
    @Test
    fun aRemoveTeamPushClearsTheTeamCode() {
        prefs.teamCode = 42
        push("title" to "Team", "message" to "You were removed from the team", "pic" to "", "type" to "remove_team")
        assertEquals(0, prefs.teamCode)
        assertTrue(prefs.reloadRegistration)
        assertEquals("remove_team", stored.single().type)
    }

    /**
     * The upload happens off the test thread, so the test polls until the back end holds the token
     * for this user and refreshToken reads false.
     */
    @Test
    fun aNewTokenIsSentForTheUser() {
        val id = newUser()
        logIn()
        service().onNewToken("device-token-1")
        waitUntil("the token upload") { backEnd.token(id) == "device-token-1" && !prefs.refreshToken }
    }

    /**
     * Of two pushes sent in a row, the later general one is listed first, and showing the list
     * marks both stored items read.
     */
    @Test
    fun alertsListNewestFirstMarkedSeenAndOpensThePost() {
        newUser()
        logIn()
        push("title" to "Kofi commented", "message" to "Nice", "pic" to "", "type" to "comment", "post_id" to "5")
        push("title" to "Hacklab opens", "message" to "Register now", "pic" to "", "type" to "general")

        val home = launch<Home>()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<NotificationFragment>().single()
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.notifications)!!
        // Rows can appear after launch returns, so the test polls until both are bound.
        waitUntil("the alerts") { list.childCount == 2 }

        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Hacklab opens", "Kofi commented"), rows.map { it.findViewById<TextView>(R.id.title_text).text.toString() })
        assertEquals(listOf(true, true), stored.map { it.isRead })

        rows[0].performClick()
        // The general push has no post_id, and tapping its row starts no screen.
        assertNull(nextStarted())
        rows[1].performClick()
        val open = nextStarted()!!
        assertEquals(ViewPost::class.java.name, open.component!!.className)
        assertEquals("5", open.getStringExtra("post_id"))
    }
}
