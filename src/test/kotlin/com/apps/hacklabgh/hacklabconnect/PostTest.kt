/*
 * Tests posting and viewing posts against the back end, with two users made by users(): the other
 * user writes posts and comments through call(), and the default user is logged in.
 * homeWithTimeline launches Home and waits until the timeline holds the expected posts and its
 * load-more row is gone. openRow taps a row and opens ViewPost from the started intent after
 * passing it through a Parcel, and returnTo hands a finished screen's result back to Home the same
 * way. The CreatePost tests cover each post type's checks and the send path, including a refused
 * send and an image post whose request silentServer holds open. The ViewPost tests cover comments,
 * likes, pushes to the author and the link-preview cache.
 */
package com.apps.hacklabgh.hacklabconnect

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.Parcel
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.hacklabgh.hacklabconnect.activities.CreatePost
import com.apps.hacklabgh.hacklabconnect.activities.Home
import com.apps.hacklabgh.hacklabconnect.activities.ViewPost
import com.apps.hacklabgh.hacklabconnect.adapters.TimelineAdapter
import com.apps.hacklabgh.hacklabconnect.offline.DatabaseOperations
import com.apps.hacklabgh.hacklabconnect.utils.TextPost
import com.like.LikeButton
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.AppLink
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger

class PostTest : AppTest() {

    /**
     * Ids of the two users as newUser returns them. They are set by users() before any test reads
     * them.
     */
    private lateinit var me: String
    private lateinit var kofi: String

    private fun users() {
        kofi = newUser("kofi@hacklab.example", name = "Kofi Boateng")
        // The default user is made last and logged in, so prefs hold its id. The other user only
        // writes through call().
        me = newUser(); logIn()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Accepts the latest alert dialog and idles the looper, so its click handler has run before
     * the next assertion.
     */
    private fun yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Asks the window for a layout pass, as a device's next frame would: the timeline adds its
     * load-more row from inside a layout pass, and RecyclerView leaves such changes pending until
     * another layout comes.
     */
    private fun relayout(list: RecyclerView) { list.requestLayout(); list.rootView.parent?.requestLayout() }

    private fun homeWithTimeline(count: Int): Pair<Home, RecyclerView> {
        val home = launch<Home>()
        val list = home.findViewById<RecyclerView>(R.id.posts)!!
        // The load-more row has null data, so the count of rows with non-null data equals the
        // number of posts received.
        waitUntil("the timeline") { list.adapter != null && (list.adapter as TimelineAdapter).posts.count { it.data != null } == count }
        // A short page asks for the next one on its first layout; its answer takes the load-more row away.
        waitUntil("the next page") { relayout(list); list.childCount > 0 && (list.adapter as TimelineAdapter).posts.all { it.data != null } }
        return home to list
    }

    /**
     * Sets up ViewPost. Its progress spinner (CircularProgressView) starts turning whenever it is
     * attached to a window, even when already hidden; here the stand-in may answer before the window
     * is attached, and Robolectric then idles through an endless animation. The spinner is kept
     * still, which changes nothing else: the screen hides it as before.
     */
    private fun openPost(intent: Intent): ViewPost {
        // The activity is only created, not started, so the spinner's flag is set before the
        // spinner is attached to a window.
        val controller = Robolectric.buildActivity(ViewPost::class.java, intent).create()
        val spinner = controller.get().findViewById<View>(R.id.progress_view)
        spinner.javaClass.getDeclaredField("autostartAnimation").apply { isAccessible = true }.setBoolean(spinner, false)
        // These are the remaining lifecycle steps that setup() would run, in the same order.
        return controller.start().postCreate(null).resume().visible().get()
    }

    /** Taps the timeline row and opens the ViewPost it starts. */
    private fun openRow(list: RecyclerView, position: Int): ViewPost {
        // A row may not be bound yet. Each miss asks for another layout before the next try.
        waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null || run { relayout(list); false } }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The intent goes through a Parcel so that ViewPost reads its extras the way they arrive
        // on a device.
        return openPost(parcelled(nextStarted()!!))
    }

    private fun createPost(home: Home): CreatePost {
        home.findViewById<View>(R.id.write_post).performClick()
        val intent = nextStarted()!!
        assertEquals(CreatePost::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(CreatePost::class.java, intent).setup().get()
    }

    /** The intent as another activity gets it: Android passes extras through a Parcel. */
    private fun parcelled(intent: Intent): Intent {
        val parcel = Parcel.obtain()
        try {
            // setDataPosition(0) rewinds the parcel so createFromParcel reads from the start. The
            // parcel is recycled even if reading throws.
            intent.writeToParcel(parcel, 0); parcel.setDataPosition(0)
            return Intent.CREATOR.createFromParcel(parcel)
        } finally { parcel.recycle() }
    }

    /** Hands the finished screen's result back to Home, as Android would. */
    private fun returnTo(home: Home, screen: Activity) =
        shadowOf(home).receiveResult(Intent(home, screen.javaClass), shadowOf(screen).resultCode, parcelled(shadowOf(screen).resultIntent))

    /**
     * Every page reply holds an og:title and a relative og:image. hits counts page loads but not
     * requests for the .png, so a preview taken from the cache shows up as no further hit.
     */
    private fun servePage(title: String, hits: AtomicInteger): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            if (!ex.requestURI.path.endsWith(".png")) hits.incrementAndGet()
            val body = "<html><head><meta property=\"og:title\" content=\"$title\"><meta property=\"og:image\" content=\"/logo.png\"></head></html>".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @Test
    fun aTextPostIsSentAndAddedAtTheTopOfTheTimeline() {
        users()
        // An older post from the other user makes the timeline non-empty, so the new post must
        // land above it.
        call("add_text_post", "post" to "Older", "user_id" to kofi)
        val (home, list) = homeWithTimeline(1)
        val create = createPost(home)
        create.findViewById<EditText>(R.id.post_text).setText("Demo day is on!")
        // A post the server refuses closes the dialog and leaves the screen open to send it again.
        prefs.id = "999"
        create.findViewById<View>(R.id.add_post).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Couldn't send post. Please try again" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(create.isFinishing)
        prefs.id = me
        create.findViewById<View>(R.id.add_post).performClick()
        // The retry uses the same screen and text, this time with the real id.
        waitUntil("the post to be sent") { create.isFinishing }

        // The new post is first in backEnd.posts, ahead of the older one. Type "1" marks a text
        // post.
        val sent = backEnd.posts.first()
        assertEquals(listOf("1", me, "Demo day is on!"), listOf(sent["type"], sent["author_id"], sent["post"]))
        // CreatePost finishes with result code 321. After returnTo, the new post is at index 0 of
        // the adapter's list, carrying the back end's id.
        assertEquals(321, shadowOf(create).resultCode)
        assertEquals("Post sent", ShadowToast.getTextOfLatestToast())
        returnTo(home, create)
        val top = (list.adapter as TimelineAdapter).posts[0]
        assertEquals(sent["id"], top.id)
        assertEquals("Demo day is on!", (top.data as TextPost).post)
        // The row is rebound only on a later layout, so each try asks for one.
        waitUntil("the new row") {
            relayout(list)
            list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.post)?.text.toString() == "Demo day is on!"
        }
    }

    @Test
    fun eachTypeIsCheckedBeforeSendingAndALinkMayGoWithoutText() {
        users()
        // CreatePost is opened with no intent extras. With nothing typed, sending is refused at
        // once with a toast.
        val create = Robolectric.buildActivity(CreatePost::class.java).setup().get()
        create.findViewById<View>(R.id.add_post).performClick()
        assertEquals("Post can't be empty", ShadowToast.getTextOfLatestToast())

        // In link mode, a value that is not a URL is refused and nothing reaches the back end.
        create.findViewById<View>(R.id.link).performClick()
        val url = create.findViewById<EditText>(R.id.url)
        url.setText("not a link")
        create.findViewById<View>(R.id.add_post).performClick()
        assertEquals("Invalid link", ShadowToast.getTextOfLatestToast())
        assertTrue(backEnd.posts.isEmpty())

        // A link whose preview fails hides the preview; the next link shows it again.
        val closed = ServerSocket(0).run { close(); localPort }
        url.setText("http://127.0.0.1:$closed/gone")
        waitUntil("the preview error") { create.findViewById<View>(R.id.link_view).visibility == View.GONE }
        val page = servePage("Hacklab Kumasi", AtomicInteger())
        val link = "http://127.0.0.1:${page.address.port}/kumasi"
        url.setText(link)
        waitUntil("the link preview") { create.findViewById<TextView>(R.id.rich_link_title)?.text.toString() == "Hacklab Kumasi" }
        // A link with empty text asks for confirmation instead of being refused.
        create.findViewById<View>(R.id.add_post).performClick()
        assertEquals("Send post without a description?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        yes()
        waitUntil("the link post") { create.isFinishing }
        page.stop(0)
        val sent = backEnd.posts.single()
        // Type "3" marks a link post. Its text is sent as an empty string, and the result intent
        // carries type 3.
        assertEquals(listOf("3", link, ""), listOf(sent["type"], sent["link"], sent["post"]))
        assertEquals(3, shadowOf(create).resultIntent.getIntExtra("type", 0))
    }

    @Test
    fun anImagePostUploadsThePictureFirst() {
        users()
        // Both storage permissions are granted up front. The test then expects the camera tap to
        // start an image capture for a result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val create = Robolectric.buildActivity(CreatePost::class.java).setup().get()
        create.findViewById<View>(R.id.camera).performClick()
        val capture = shadowOf(create).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // The captured bitmap comes back under the "data" extra, and the picture view must then be
        // visible.
        shadowOf(create).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        assertEquals(View.VISIBLE, create.findViewById<View>(R.id.pic).visibility)

        create.findViewById<EditText>(R.id.post_text).setText("Our team")
        create.findViewById<View>(R.id.add_post).performClick()
        // Once the picture is up, the post request goes to a server that holds it unanswered.
        while (backEnd.imageCount == 0) Thread.sleep(5)
        val silent = silentServer()
        AppLink.pointAt(silent.localPort)
        // nextRequest waits until the post request is accepted. While that request hangs, the
        // progress dialog must still be showing.
        val pending = silent.nextRequest()
        assertTrue("the dialog stays up while the post is sent", ShadowDialog.getLatestDialog().isShowing)
        // Closing the connection without an answer makes the request fail, which closes the
        // dialog. The app is pointed back at the back end so the second tap succeeds.
        pending.close(); silent.close()
        AppLink.pointAt(backEnd.port)
        waitUntil("the failed post") { !ShadowDialog.getLatestDialog().isShowing }
        create.findViewById<View>(R.id.add_post).performClick()
        waitUntil("the image post") { create.isFinishing }
        // Type "2" marks an image post, and its image_url must name an image the back end stored.
        val sent = backEnd.posts.single()
        assertEquals(listOf("2", "Our team"), listOf(sent["type"], sent["post"]))
        assertNotNull(backEnd.image(sent["image_url"]!!))
        assertEquals(2, shadowOf(create).resultIntent.getIntExtra("type", 0))
    }

    @Test
    fun viewingAPostShowsItsCommentsAndALikeGoesBackToTheTimeline() {
        users()
        call("add_text_post", "post" to "Who is coming?", "user_id" to kofi)
        // post_id 1 is the post added just above, the first one in this test's back end.
        call("add_comment", "comment" to "Me!", "post_id" to 1, "user_id" to kofi)
        val (home, list) = homeWithTimeline(1)
        val view = openRow(list, 0)
        waitUntil("the comments") { view.findViewById<RecyclerView>(R.id.comments).adapter?.itemCount == 1 }
        // Counts use the singular for one and the plural for zero, as in "1 comment" and "0
        // likes".
        assertEquals(listOf("Kofi Boateng", "Who is coming?", "1 comment", "0 likes"),
            listOf(R.id.name_text, R.id.post_text, R.id.no_of_comments, R.id.no_of_likes).map { view.text(it) })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.comments_title).visibility)

        // The like count changes on screen at once. The back end then records the like, and a push
        // of type like to the author follows.
        view.findViewById<LikeButton>(R.id.like_button).performClick()
        assertEquals("1 like", view.text(R.id.no_of_likes))
        waitUntil("the like push") { backEnd.pushesOf("send_push").isNotEmpty() }
        assertEquals(listOf(me), backEnd.likes(1))
        // The push goes to the post's author, not to the user who liked it.
        assertEquals(listOf(kofi, "like", "1"), backEnd.pushes.single().let { listOf(it["user_id"], it["type"], it["post_id"]) })

        // Back gives result code 123. After returnTo, Home's copy of the post shows the new like
        // count.
        view.onBackPressed()
        assertEquals(123, shadowOf(view).resultCode)
        returnTo(home, view)
        assertEquals(1, ((list.adapter as TimelineAdapter).posts[0].data as TextPost).noOfLikes)
    }

    @Test
    fun anImagePostShowsItsPictureWhichOpensInADialog() {
        users()
        // image_url points under the back end's uploads path. ShadowDialog is reset below so the
        // check sees only the dialog opened by the tap.
        call("add_image_post", "post" to "Stage", "image_url" to "${backEnd.baseUrl}/uploads/1.jpg", "user_id" to kofi)
        val (_, list) = homeWithTimeline(1)
        val view = openRow(list, 0)
        assertEquals("Stage", view.text(R.id.post_text))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.pic).visibility)
        ShadowDialog.reset()
        view.findViewById<View>(R.id.pic).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aConfirmedCommentIsSentCountedAndPushedToTheAuthor() {
        users()
        call("add_text_post", "post" to "Ideas?", "user_id" to kofi)
        val (_, list) = homeWithTimeline(1)
        val view = openRow(list, 0)
        // The wait lets the comments load finish, so the later count of 1 covers only the new
        // comment.
        waitUntil("the comments") { view.findViewById<View>(R.id.progress_view).visibility == View.GONE }

        // An empty comment is refused with a toast and no dialog. A typed comment first asks "Add
        // comment?".
        view.findViewById<View>(R.id.add_post).performClick()
        assertEquals("You can't post an empty comment", ShadowToast.getTextOfLatestToast())
        view.findViewById<EditText>(R.id.add_comment).setText("A robot")
        view.findViewById<View>(R.id.add_post).performClick()
        assertEquals("Add comment?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        yes()
        // After yes, the count and the list grow at once. The push to the author carries type
        // comment, the post id and the text.
        assertEquals("1 comment", view.text(R.id.no_of_comments))
        assertEquals(1, view.findViewById<RecyclerView>(R.id.comments).adapter!!.itemCount)
        waitUntil("the comment push") { backEnd.pushesOf("send_push").isNotEmpty() }
        assertEquals(listOf("A robot"), backEnd.comments(1).map { it["comment"] })
        assertEquals(listOf(kofi, "comment", "1", "A robot"), backEnd.pushes.single().let { listOf(it["user_id"], it["type"], it["post_id"], it["message"]) })
    }

    @Test
    fun anAlertOpensThePostByIdWithItsLinkPreviewWhichIsThenCachedAndItCanBeUnliked() {
        users()
        val hits = AtomicInteger()
        val page = servePage("Hacklab Tamale", hits)
        val link = "http://127.0.0.1:${page.address.port}/tamale"
        call("add_link_post", "post" to "See you there", "link" to link, "user_id" to kofi)
        call("add_comment", "comment" to "On my way", "post_id" to 1, "user_id" to kofi)
        // The logged-in user has already liked post 1, so the screen must open liked and showing 1
        // like.
        call("react_to_post", "status" to 1, "post_id" to 1, "user_id" to me)
        // The alert carries only post_id and no post object, so everything the screen shows comes
        // from the back end by that id.
        val alert = Intent(app, ViewPost::class.java).putExtra("post_id", "1")
        val view = openPost(alert)
        waitUntil("the post") { view.findViewById<RecyclerView>(R.id.comments).adapter?.itemCount == 1 }
        assertEquals(listOf("Kofi Boateng", "See you there"), listOf(view.text(R.id.name_text), view.text(R.id.post_text)))
        waitUntil("the link preview") { view.findViewById<View>(R.id.link_holder).visibility == View.GONE }
        assertEquals(listOf("Hacklab Tamale", link), listOf(view.text(R.id.rich_link_title), view.text(R.id.rich_link_url)))
        val db = DatabaseOperations(app)
        // The relative og:image is stored resolved against the page's address.
        assertEquals("http://127.0.0.1:${page.address.port}/logo.png", db.getMeta(db, link)!!.imageurl)

        assertEquals("1 like", view.text(R.id.no_of_likes))
        assertTrue(view.findViewById<LikeButton>(R.id.like_button).isLiked)
        view.findViewById<LikeButton>(R.id.like_button).performClick()
        // Unliking removes the like in the back end and shows 0 likes.
        waitUntil("the unlike") { backEnd.likes(1).isEmpty() }
        assertEquals("0 likes", view.text(R.id.no_of_likes))
        // Two rounds of sleeping and idling give any push time to arrive, and none may arrive.
        repeat(2) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("an unlike is not announced", emptyList<Any>(), backEnd.pushes)

        // A second opening of the same alert shows the preview again while hits stays at 1. The
        // page was fetched only once, and the preview came from the cache.
        val again = openPost(alert)
        waitUntil("the post again") { again.findViewById<View>(R.id.link_view).visibility == View.VISIBLE }
        assertEquals("Hacklab Tamale", again.text(R.id.rich_link_title))
        assertEquals(1, hits.get())
        page.stop(0)
    }
}
