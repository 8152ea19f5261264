/*
 * Exercises the local database cache and PrefsManager directly, with no screens. The helpers build
 * posts of three types (text 1, image 2, link 3) and events with given speaker and slot ids, so
 * stored and read values can be compared with equals. The tests cover which posts getNewPosts
 * keeps and in what order getPosts returns them, that each event keeps its own speakers and
 * schedules, and the link-preview cache. They also check that deleteAllRowsFromTables together
 * with prefs.logout empties everything, while the same ids can then be stored again.
 */
package com.apps.hacklabgh.hacklabconnect

import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.Event
import com.apps.hacklabgh.hacklabconnect.utils.ImagePost
import com.apps.hacklabgh.hacklabconnect.utils.LinkPost
import com.apps.hacklabgh.hacklabconnect.utils.NotificationItem
import com.apps.hacklabgh.hacklabconnect.utils.Post
import com.apps.hacklabgh.hacklabconnect.utils.Schedule
import com.apps.hacklabgh.hacklabconnect.utils.Speaker
import com.apps.hacklabgh.hacklabconnect.utils.TextPost
import com.apps.hacklabgh.hacklabconnect.utils.database
import com.apps.hacklabgh.hacklabconnect.views.richlink.MetaData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineStoreTest : AppTest() {

    /**
     * The database is created lazily, so it is only built after startApp has the application
     * running.
     */
    private val db by lazy { app.database }

    private fun text(id: String, time: Long, body: String = "hello") =
        Post(id, 1, TextPost("u1", "Ama", "ama.png", time, body, 2, 1, 0, true), time)
    private fun image(body: String = "look") = Post("2", 2, ImagePost("u2", "Kofi", "kofi.png", 3000L, body, "http://img.example/1.png", 5), 3000L)
    private fun link(body: String = "read") = Post("3", 3, LinkPost("u1", "Ama", "ama.png", 2000L, body, "http://docs.example", 0, 3), 2000L)

    private fun event(id: String, speakers: List<String>, slots: List<String>) = Event(id, "Event $id", "$id.png", "About $id",
        "2026-12-01 09:00:00", "2026-12-01 09:00:00", "2026-12-01 17:00:00", "Accra",
        ArrayList(speakers.map { Speaker(it, "Speaker $it", "$it.png", "CTO") }),
        ArrayList(slots.map { Schedule(it, "Slot $it", "Talk $it", "2026-12-01 10:00:00", "2026-12-01 11:00:00") }))

    @Test
    fun postsCacheKeepsOnlyUnseenPostsNewestFirstWithTheirTypedBodies() {
        // The first call stores both posts and returns both as new. The second returns only the
        // link post, since the image post is already stored.
        assertEquals(listOf(text("1", 1000L), image()), db.getNewPosts(db, arrayListOf(text("1", 1000L), image())))
        assertEquals(listOf(link()), db.getNewPosts(db, arrayListOf(image(), link())))
        // getPosts returns every stored post newest first by time: 3000, then 2000, then 1000.
        assertEquals(listOf(image(), link(), text("1", 1000L)), db.getPosts(db))
    }

    @Test
    fun eventsCacheKeepsEachEventsOwnSpeakersAndSchedules() {
        val first = event("e1", listOf("s1"), listOf("c1"))
        val second = event("e2", listOf("s2", "s3"), listOf("c2", "c3"))
        db.setEvents(db, arrayListOf(first, second))
        // Storing e1 again with other speakers and no slots leaves the first version in place, so
        // the read-back still equals first and second.
        db.setEvents(db, arrayListOf(event("e1", listOf("s4"), listOf())))
        assertEquals(listOf(first, second), db.getEvents(db).sortedBy { it.id })
    }

    @Test
    fun linkPreviewCacheFallsBackToTheDescriptionForTheTitle() {
        // Only one text field of this MetaData is set, to "Docs", yet getMeta must return "Docs"
        // as the title.
        db.setMeta(db, MetaData("http://docs.example", "http://docs.example/logo.png", "", "Docs", "", "", ""))
        assertTrue(db.hasMeta(db, "http://docs.example"))
        val meta = db.getMeta(db, "http://docs.example")!!
        assertEquals(listOf("http://docs.example", "http://docs.example/logo.png", "Docs"), listOf(meta.url, meta.imageurl, meta.title))
        assertFalse(db.hasMeta(db, "http://other.example"))
        // An unknown url gives false and null rather than an error.
        assertNull(db.getMeta(db, "http://other.example"))
    }

    @Test
    fun loggingOutEmptiesEveryTableAndThePreferences() {
        db.getNewPosts(db, arrayListOf(text("1", 1000L), image(), link()))
        db.setEvents(db, arrayListOf(event("e1", listOf("s1"), listOf("c1"))))
        db.setNotification(db, NotificationItem("Hi", "There", "", 1000L))
        db.setMeta(db, MetaData("http://docs.example", "", "Docs", "", "", "", ""))
        // Each pref is set away from its reset value so that logout's effect can be seen.
        prefs.apply { isLoggedIn = true; id = "7"; teamCode = 42; refreshToken = false; pic = "me.png" }

        db.deleteAllRowsFromTables(db)
        prefs.logout()

        assertEquals(listOf<Post>(), db.getPosts(db))
        assertEquals(listOf<NotificationItem>(), db.getNotifications(db))
        assertFalse(db.hasMeta(db, "http://docs.example"))
        // the same ids stored again by the next user come back with their new bodies, speakers and slots
        val again = listOf(image("new"), link("new"), text("1", 1000L, "new"))
        // After the wipe the same post ids count as new again and come back with their new bodies.
        assertEquals(again, db.getNewPosts(db, ArrayList(again)))
        assertEquals(again, db.getPosts(db))
        db.setEvents(db, arrayListOf(event("e1", listOf("s2"), listOf("c2"))))
        assertEquals(listOf(event("e1", listOf("s2"), listOf("c2"))), db.getEvents(db))
        with(PrefsManager(app)) {
            // A fresh PrefsManager reads what logout left: false, an empty id, team code 0,
            // refreshToken true and pic "pic.png". This shows the values were stored and not only
            // held by one instance.
            assertEquals(listOf(false, "", 0, true, "pic.png"), listOf(isLoggedIn, id, teamCode, refreshToken, pic))
        }
    }
}
