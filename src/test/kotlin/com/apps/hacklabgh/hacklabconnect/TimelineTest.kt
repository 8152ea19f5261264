/*
 * Robolectric tests for the timeline screen, run against the in-memory back end. Each test first
 * creates users and posts through `call`, then shows the timeline (usually by launching `Home`),
 * waits for the `TimelineAdapter` to fill, and checks the rows, the `DatabaseOperations` cache,
 * refresh toasts, paging, likes with their pushes, and link taps. `showTimeline`, `row` and
 * `relayout` move the list on through pending layouts and scrolls, much as frames and a finger
 * would. `users()` must run first in each test, because `me`, `kofi` and `textPost`'s default
 * author read fields that it sets.
 */
package com.apps.hacklabgh.hacklabconnect

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.hacklabgh.hacklabconnect.activities.Home
import com.apps.hacklabgh.hacklabconnect.adapters.TimelineAdapter
import com.apps.hacklabgh.hacklabconnect.fragments.TimelineFragment
import com.apps.hacklabgh.hacklabconnect.offline.DatabaseOperations
import com.like.LikeButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.AppLink

class TimelineTest : AppTest() {

    /**
     * Both fields are lateinit and set only by `users()`; reading either one before that call
     * throws.
     */
    private lateinit var me: String
    private lateinit var kofi: String

    /**
     * `kofi` is created before `me`, and only after both exist does `logIn()` run.
     */
    private fun users() {
        kofi = newUser("kofi@hacklab.example", name = "Kofi Boateng")
        me = newUser(); logIn()
    }

    /**
     * The back end numbers posts in creation order, so the first post a test adds is the one later
     * addressed as post_id 1 (for example, `backEnd.likes(1)`).
     */
    private fun textPost(text: String, author: String = kofi) = call("add_text_post", "post" to text, "user_id" to author)

    private fun timeline(home: Home) = home.findViewById<RecyclerView>(R.id.posts)!!

    /**
     * Entries whose `data` is null stand for the load-more row, and the waits below depend on
     * that.
     */
    private fun posts(list: RecyclerView) = (list.adapter as TimelineAdapter).posts

    /** The posts' texts in the list's order, without the load-more row while it shows. */
    private fun texts(list: RecyclerView) = posts(list).mapNotNull { it.data }.map { it.javaClass.getMethod("getPost").invoke(it) }

    /**
     * Asks the window for a layout pass, as a device's next frame would: the timeline adds its
     * load-more row from inside a layout pass, and RecyclerView leaves such changes pending until
     * another layout comes.
     */
    private fun relayout(list: RecyclerView) { list.requestLayout(); list.rootView.parent?.requestLayout() }

    /**
     * The first wait counts only real posts, so a load-more row doesn't affect it. The second wait
     * keeps forcing layouts until the list has children and no null-data row is left, so the
     * follow-up page request has been answered.
     */
    private fun showTimeline(count: Int): RecyclerView {
        val list = timeline(launch<Home>())
        waitUntil("$count posts") { list.adapter != null && posts(list).count { it.data != null } == count }
        // A short page asks for the next one on its first layout; its answer takes the load-more row away.
        waitUntil("the next page") { relayout(list); list.childCount > 0 && posts(list).all { it.data != null } }
        return list
    }

    /** The row's view, scrolling the list like a finger until it is on screen. */
    private fun row(list: RecyclerView, position: Int): View {
        // Any pending adapter changes are laid out before the first lookup, so a stale holder
        // position isn't used.
        relayout(list)
        waitUntil("row $position") {
            relayout(list)
            // When the row isn't bound, the list scrolls 200 px toward it and the block returns
            // false so the wait retries. For example, position 5 with the first visible row at 0
            // scrolls down.
            list.findViewHolderForAdapterPosition(position) != null || run {
                val first = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                list.scrollBy(0, if (first > position) -200 else 200); false
            }
        }
        // The wait ends only once this holder exists, and nothing changes the layout in between,
        // so it is found again here.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Scrolls back a little and then to the end, so the list always reports a scroll at its end. */
    private fun flingToTheEnd(list: RecyclerView) { list.scrollBy(0, -50); list.scrollBy(0, 100_000) }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The `<title>` differs from the og:title, so the check on the preview title shows which of
     * the two the row displays.
     */
    private fun servePage(title: String) =
        serve("<html><head><title>x</title><meta property=\"og:title\" content=\"$title\"></head></html>")

    @Test
    fun timelineShowsPage0RowsByTypeAndCachesThem() {
        users()
        val page = servePage("Hacklab Accra 2026")
        val link = "http://127.0.0.1:${page.address.port}/news"
        textPost("Hello hackers")
        call("add_image_post", "post" to "Our stand", "image_url" to "${backEnd.baseUrl}/uploads/1.jpg", "user_id" to kofi)
        call("add_link_post", "post" to "Read this", "link" to link, "user_id" to kofi)
        val list = showTimeline(3)

        // The back end sorts by created_at and then by id, both descending, so posts made within
        // the same second still come back newest first.
        assertEquals(listOf("Read this", "Our stand", "Hello hackers"), texts(list))
        val linkRow = row(list, 0)
        waitUntil("the link preview") { linkRow.text(R.id.rich_link_title) == "Hacklab Accra 2026" }
        assertEquals(View.GONE, linkRow.findViewById<View>(R.id.link_holder).visibility)
        assertEquals(View.VISIBLE, row(list, 1).findViewById<View>(R.id.pic).visibility)
        val textRow = row(list, 2)
        assertEquals("Kofi Boateng", textRow.text(R.id.name))
        assertEquals("0 likes", textRow.text(R.id.no_of_likes))
        // The page server is stopped before the cache is read, so the title checked below must
        // come from the database.
        page.stop(0)

        val db = DatabaseOperations(app)
        // Each pair is (type, id); the types 1, 2 and 3 are the text, image and link endpoints.
        // The ids are strings, so sorting them is string order, which is right here only because
        // every id is a single digit.
        assertEquals(listOf(3 to "3", 2 to "2", 1 to "1"), db.getPosts(db).map { it.type to it.id }.sortedByDescending { it.second })
        assertEquals("Hacklab Accra 2026", db.getMeta(db, link)!!.title)
        // Three entries means no load-more row is left after the short first page.
        assertEquals(3, posts(list).size)
    }

    @Test
    fun offlineTheTimelineShowsTheCachedPosts() {
        users()
        textPost("Cached post")
        // Its page can't be read, so no preview of this link is cached.
        call("add_link_post", "post" to "Docs", "link" to "https://hacklab.example/docs", "user_id" to kofi)
        showTimeline(2)
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        // This post reaches the back end only after the network is gone, so its absence below
        // shows the list was built from the cache.
        textPost("Posted while offline")

        // Home itself can't be set up offline here: its Events tab keeps a progress spinner turning,
        // and Robolectric's idling runs such an endless animation forever. The timeline is hosted alone.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // `commitNow` creates the fragment's view at once, so `findViewById` on the next line can
        // find the list.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, TimelineFragment.newInstance()).commitNow()
        val list = host.findViewById<RecyclerView>(R.id.posts)!!
        waitUntil("the cached posts") { list.adapter != null }
        // Only the contents are checked, not the order of the cached rows.
        assertEquals(setOf("Cached post", "Docs"), texts(list).toSet())
        assertEquals("Kofi Boateng", row(list, 0).text(R.id.name))
        val linkRow = row(list, posts(list).indexOfFirst { it.type == 3 })
        // No preview was cached, so the plain link holder shows and the rich card stays hidden,
        // the reverse of the first test.
        assertEquals(View.VISIBLE, linkRow.findViewById<View>(R.id.link_holder).visibility)
        assertEquals(View.GONE, linkRow.findViewById<View>(R.id.rich_link_card).visibility)
    }

    /** Pulls the list down as a finger would, by calling the refresh listener the timeline set. */
    private fun pullToRefresh(list: RecyclerView) {
        // This reads the private field `mListener` of `SwipeRefreshLayout` through reflection, and
        // it needs the list's direct parent to be that layout.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(list.parent) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun swipeRefreshMergesNewPostsAtTheTopWithAToast() {
        users()
        textPost("First")
        val list = showTimeline(1)
        // Both posts are added after page 0 has loaded, so the next refresh should find exactly
        // two new posts.
        textPost("Second"); textPost("Third")

        val refresh = list.parent as SwipeRefreshLayout
        pullToRefresh(list)
        waitUntil("the new posts") { ShadowToast.getTextOfLatestToast() == "2 New Posts" }
        assertEquals(listOf("Third", "Second", "First"), texts(list))
        assertEquals("Third", row(list, 0).text(R.id.post))
        val db = DatabaseOperations(app)
        assertEquals(3, db.getPosts(db).size)

        // The last toast is cleared so the wait below can match only a toast from the second pull.
        ShadowToast.reset()
        pullToRefresh(list)
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "You are up to date" }
        assertEquals(false, refresh.isRefreshing)
    }

    @Test
    fun scrollingToTheEndLoadsFullPagesUntilAShortOne() {
        users()
        // With the back end's page size of 10, 22 posts make pages of 10, 10 and 2, and the short
        // last page ends the paging.
        for (i in 1..22) textPost("Post $i")
        val list = showTimeline(10)

        waitUntil("22 posts") { flingToTheEnd(list); posts(list).size == 22 && posts(list).all { it.data != null } }
        assertEquals((22 downTo 1).map { "Post $it" }, texts(list))
        // More flings after the short page must leave the count at 22, with no load-more row added
        // at the end.
        repeat(3) { flingToTheEnd(list); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(22, list.adapter!!.itemCount)
        val db = DatabaseOperations(app)
        waitUntil("the pages in the cache") { db.getPosts(db).size == 22 }
    }

    @Test
    fun aFailedRefreshOrPageCanBeAskedForAgain() {
        users()
        for (i in 1..12) textPost("Post $i")
        val list = showTimeline(10)
        val refresh = list.parent as SwipeRefreshLayout
        // With the back end down, the refresh fails and stops spinning, and the page asked for by
        // a fling fails, which removes its load-more row again.
        backEnd.stop()
        pullToRefresh(list)
        waitUntil("the failed refresh") { !refresh.isRefreshing }
        waitUntil("a page to be asked for") { flingToTheEnd(list); posts(list).any { it.data == null } }
        waitUntil("the failed page") { posts(list).all { it.data != null } }

        // The restarted server may listen on a new port, so `AppLink` is pointed at it again.
        AppLink.pointAt(backEnd.start())
        // The list reaches 12 posts once page 1, holding the 2 posts past the first 10, is loaded.
        waitUntil("the page again") { flingToTheEnd(list); posts(list).size == 12 && posts(list).all { it.data != null } }
        assertEquals((12 downTo 1).map { "Post $it" }, texts(list))
        textPost("Post 13")
        pullToRefresh(list)
        // The toast text is singular for a single new post.
        waitUntil("the new post") { ShadowToast.getTextOfLatestToast() == "1 New Post" }
    }

    @Test
    fun likeAndUnlikeOnTheTimelineTellTheAuthor() {
        users()
        textPost("Like me")
        val list = showTimeline(1)
        // The row is on screen when a refresh merges a newer post above it.
        row(list, 0)
        textPost("Newer")
        pullToRefresh(list)
        waitUntil("the new post") { ShadowToast.getTextOfLatestToast() == "1 New Post" }

        // After the merge, "Like me" has moved from position 0 to position 1.
        row(list, 1).findViewById<LikeButton>(R.id.like_button).performClick()
        waitUntil("the like push") { backEnd.pushesOf("send_push").isNotEmpty() }
        assertEquals(listOf(me), backEnd.likes(1))
        assertEquals("1 like", row(list, 1).text(R.id.no_of_likes))
        val push = backEnd.pushesOf("send_push").single()
        // The push goes to the post's author, kofi, and names post 1.
        assertEquals(kofi, push["user_id"]); assertEquals("1", push["post_id"]); assertEquals("like", push["type"])
        assertEquals("Ama Mensah has liked your post", push["title"]); assertEquals("Like me", push["message"])

        row(list, 1).findViewById<LikeButton>(R.id.like_button).performClick()
        waitUntil("the unlike") { backEnd.likes(1).isEmpty() }
        // The test waits briefly and then runs the main looper's queued work, so the row shows the
        // result of the unlike before it is read.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0 likes", row(list, 1).text(R.id.no_of_likes))
        assertEquals(false, row(list, 1).findViewById<LikeButton>(R.id.like_button).isLiked)
        assertEquals("an unlike is not announced", 1, backEnd.pushesOf("send_push").size)
    }

    @Test
    fun aPostILikeShowsLikedAndMyOwnPostsSendNoPush() {
        users()
        textPost("Mine", me)
        // get_posts sets is_like to "1" only for a viewer whose id is among the post's likes.
        call("react_to_post", "status" to 1, "post_id" to 1, "user_id" to me)
        val list = showTimeline(1)
        val button = row(list, 0).findViewById<LikeButton>(R.id.like_button)
        assertTrue(button.isLiked)
        assertEquals("1 like", row(list, 0).text(R.id.no_of_likes))

        button.performClick()
        waitUntil("the unlike") { backEnd.likes(1).isEmpty() }
        row(list, 0).findViewById<LikeButton>(R.id.like_button).performClick()
        waitUntil("the like") { backEnd.likes(1) == listOf(me) }
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1 like", row(list, 0).text(R.id.no_of_likes))
        // No push is recorded for either the like or the unlike of the user's own post.
        assertEquals(emptyList<Any>(), backEnd.pushes)
    }

    @Test
    fun tappingALinkOpensItInACustomTab() {
        users()
        call("add_link_post", "post" to "Docs", "link" to "https://hacklab.example/docs", "user_id" to kofi)
        val list = showTimeline(1)

        row(list, 0).findViewById<View>(R.id.link_holder).performClick()
        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://hacklab.example/docs", intent.dataString)
        // This extra is the session key that custom tabs intents carry, so a plain browser intent
        // would fail this check.
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"))
    }
}
