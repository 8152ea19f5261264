/*
 * Shows one post (image, link, or text) with its comments, and lets the user like it and add
 * comments. onCreate either takes the post from the launching intent or fetches it by id in
 * getPost. Either way it then runs getComments, initView and initListeners. The loaded object sits
 * in post, and initView casts it by type into one of textPost, imagePost or linkPost, which later
 * code reads. Like and comment actions change the counts shown on screen at once and send a form
 * POST through Fuel. updatePost changes the stored counts and sets isUpdated, and onBackPressed
 * uses that flag to decide whether to hand the changed post back to the caller.
 */
package com.apps.hacklabgh.hacklabconnect.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.LinearLayoutManager
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.adapters.CommentAdapter
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.Comment
import com.apps.hacklabgh.hacklabconnect.utils.ImagePost
import com.apps.hacklabgh.hacklabconnect.utils.JSONUtils
import com.apps.hacklabgh.hacklabconnect.utils.LinkPost
import com.apps.hacklabgh.hacklabconnect.utils.NumberUtils
import com.apps.hacklabgh.hacklabconnect.utils.PushUtils
import com.apps.hacklabgh.hacklabconnect.utils.TextPost
import com.apps.hacklabgh.hacklabconnect.utils.TimeUtils
import com.apps.hacklabgh.hacklabconnect.utils.cleanHTML
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.gone
import com.apps.hacklabgh.hacklabconnect.utils.database
import com.apps.hacklabgh.hacklabconnect.utils.hideKeyboard
import com.apps.hacklabgh.hacklabconnect.utils.invisible
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.logEvent
import com.apps.hacklabgh.hacklabconnect.utils.setFont
import com.apps.hacklabgh.hacklabconnect.utils.successful
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.apps.hacklabgh.hacklabconnect.utils.value
import com.apps.hacklabgh.hacklabconnect.utils.visible
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import com.apps.hacklabgh.hacklabconnect.views.ImageDialog
import com.apps.hacklabgh.hacklabconnect.views.richlink.MetaData
import com.apps.hacklabgh.hacklabconnect.views.richlink.ViewListener
import com.beust.klaxon.JsonObject
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.like.LikeButton
import com.like.OnLikeListener
import kotlinx.android.synthetic.main.activity_view_post.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ViewPost : AppCompatActivity() {

    /**
     * Set by every updatePost call and never cleared. onBackPressed returns result 123 with the
     * post when it is true, and result 1 with no data when it is false.
     */
    private var isUpdated = false

    private lateinit var prefsManager: PrefsManager
    /**
     * Comment count shown on screen, seeded in initView and raised by one per sendComment. It is
     * kept apart from the post's stored noOfComments, which sendComment raises only after the
     * server answers with success.
     */
    private var numberOfComments: Int = 0
    /**
     * Holds the post untyped, either from the intent's "data" extra or from getPost. initView and
     * updateComments cast it using type.
     */
    private var post: Any? = null

    /**
     * At most one of these three is set by initView, the one matching type. updatePost and
     * onBackPressed pick among them by the same type value.
     */
    private var textPost: TextPost? = null
    private var imagePost: ImagePost? = null
    private var linkPost: LinkPost? = null

    private var postId = ""
    /**
     * The same list instance is handed to CommentAdapter, so adding to it and calling
     * notifyDataSetChanged is how the list on screen changes.
     */
    private var commentsList = ArrayList<Comment>()
    private var commentAdapter: CommentAdapter? = null
    /**
     * 2 means image and 3 means link; every other value is handled as a text post by initView,
     * updatePost and onBackPressed. updateComments, however, only matches 1, 2 and 3.
     */
    private var type = 1
    /**
     * Author of the post, set in initView. sendComment uses it to skip the comment notification
     * when the commenter is the author.
     */
    private var authorId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_view_post)
        prefsManager = PrefsManager(this)

        setupActionBar()

        // Without a post id the post data comes with the intent; otherwise it is fetched
        if (intent.getStringExtra("post_id").isNullOrEmpty()) {
            // The default of 1 makes a missing "type" extra render as a text post.
            type = intent.getIntExtra("type", 1)
            postId = intent.getStringExtra("id")

            // Every branch reads the same parcelable extra. The concrete class is settled only
            // when initView casts it by type.
            post = when (type) {
                2 -> intent.getParcelableExtra("data")
                3 -> intent.getParcelableExtra("data")
                else -> intent.getParcelableExtra("data")
            }
            // getComments answers through an asynchronous callback, so initView and initListeners
            // run before the comments arrive.
            getComments()
            initView()
            initListeners()
        } else {
            // The like and comment controls stay hidden until getPost has loaded and bound the
            // post, and they stay hidden if it never does.
            comment_image.invisible()
            like_button.invisible()
            postId = intent.getStringExtra("post_id")
            getPost()
        }
    }

    /**
     * The title is left empty. The up arrow reaches onOptionsItemSelected, which routes it through
     * onBackPressed so a result is always set.
     */
    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
    }

    /**
     * Binds the post to the views and attaches the like listener for the post's type; the three
     * branches do the same binding apart from the image and link extras.
     */
    private fun initView() {
        post_text.setFont()
        name_text.setFont()
        time_text.setFont("Gotham-Light.otf")
        no_of_comments.setFont()
        no_of_likes.setFont()
        add_comment.setFont()
        comments_title.setFont("Gotham-Bold.otf")

        // If post is null or of any other class, nothing is bound and no like listener is
        // attached. Inside, each cast throws ClassCastException when type and the actual class
        // disagree.
        if (post is TextPost || post is ImagePost || post is LinkPost) {
            when (type) {
                2 -> {
                    imagePost = post as ImagePost

                    user_pic.displayImage(imagePost?.picture)
                    name_text.text = imagePost?.name
                    post_text.text = imagePost?.post?.cleanHTML()
                    // Each !! here throws a NullPointerException if that field of the post is
                    // null.
                    time_text.text = TimeUtils.convertLongToTime(imagePost?.time!!)
                    numberOfComments = imagePost?.noOfComments!!
                    authorId = imagePost?.userId!!
                    // getLikes picks the singular word only for exactly 1. So 1 gives the
                    // formatted 1 followed by "like", while 0 or 2 give "likes".
                    no_of_likes.text = "${NumberUtils.format(imagePost?.noOfLikes!!)} ${getLikes(imagePost?.noOfLikes!!)}"

                    no_of_comments.text = "${NumberUtils.format(imagePost?.noOfComments!!)} ${getComments(imagePost?.noOfComments!!)}"

                    pic.visible()
                    pic.displayImage(imagePost?.image, 2)
                    // Tapping the picture opens the full image in an ImageDialog.
                    pic.setOnClickListener { ImageDialog(this).showImage(imagePost?.image!!) }

                    // Tapping the count text forwards to the button's own click handling, so it
                    // toggles the like just as the heart does.
                    no_of_likes.setOnClickListener {
                        like_button.onClick(like_button)
                    }

                    // The connectivity check comes first. An offline tap never reaches doLike or
                    // the server, and the button is set back to the stored isLiked value.
                    like_button.setOnLikeListener(object : OnLikeListener {
                        override fun liked(likeButton: LikeButton?) {
                            if (isConnectedToInternet()) {
                                // The count passed in is the one before this tap. doLike shows
                                // noOfLikes + 1 at once and raises the stored count with it.
                                doLike(true, imagePost?.noOfLikes!!, 2, imagePost?.userId!!, imagePost?.post!!)
                                imagePost?.isLiked = true
                            } else {
                                Toast.makeText(this@ViewPost, "No Internet Connection", Toast.LENGTH_SHORT).show()
                                like_button.setLiked(imagePost?.isLiked!!)
                                imagePost?.isLiked = false

                            }
                        }

                        override fun unLiked(likeButton: LikeButton?) {
                            if (isConnectedToInternet()) {
                                doLike(false, imagePost?.noOfLikes!!, 2, imagePost?.userId!!, imagePost?.post!!)
                                imagePost?.isLiked = false
                            } else {
                                Toast.makeText(this@ViewPost, "No Internet Connection", Toast.LENGTH_SHORT).show()
                                like_button.setLiked(imagePost?.isLiked!!)
                                imagePost?.isLiked = true

                            }
                        }
                    })

                    // Shows the stored liked state, whether it came from the intent or from
                    // get_post.
                    like_button.setLiked(imagePost?.isLiked!!)

                }
                3 -> {
                    linkPost = post as LinkPost

                    user_pic.displayImage(linkPost?.picture)
                    name_text.text = linkPost?.name
                    post_text.text = linkPost?.post?.cleanHTML()
                    time_text.text = TimeUtils.convertLongToTime(linkPost?.time!!)
                    numberOfComments = linkPost?.noOfComments!!
                    authorId = linkPost?.userId!!
                    no_of_likes.text = "${NumberUtils.format(linkPost?.noOfLikes!!)} ${getLikes(linkPost?.noOfLikes!!)}"

                    no_of_comments.text = "${NumberUtils.format(linkPost?.noOfComments!!)} ${getComments(linkPost?.noOfComments!!)}"

                    no_of_likes.setOnClickListener {
                        like_button.onClick(like_button)
                    }

                    like_button.setOnLikeListener(object : OnLikeListener {
                        override fun liked(likeButton: LikeButton?) {
                            if (isConnectedToInternet()) {
                                doLike(true, linkPost?.noOfLikes!!, 3, linkPost?.userId!!, linkPost?.post!!)
                                linkPost?.isLiked = true
                            } else {
                                Toast.makeText(this@ViewPost, "No Internet Connection", Toast.LENGTH_SHORT).show()
                                like_button.setLiked(linkPost?.isLiked!!)
                                linkPost?.isLiked = false
                            }
                        }

                        override fun unLiked(likeButton: LikeButton?) {
                            if (isConnectedToInternet()) {
                                doLike(false, linkPost?.noOfLikes!!, 3, linkPost?.userId!!, linkPost?.post!!)
                                linkPost?.isLiked = false
                            } else {
                                Toast.makeText(this@ViewPost, "No Internet Connection", Toast.LENGTH_SHORT).show()
                                like_button.setLiked(linkPost?.isLiked!!)
                                linkPost?.isLiked = true
                            }
                        }
                    })

                    // The raw link is shown as text in link_holder until a preview is available.
                    link_view.visible()
                    link_holder.visible()
                    link_holder.setFont()
                    link_holder.text = linkPost?.link

                    // Metadata stored earlier for this link builds the preview straight from the
                    // database, with no network call. Otherwise it is fetched when online and
                    // stored once it arrives.
                    with (database) {
                        if (hasMeta(this, linkPost?.link!!)) {
                            link_holder.gone()
                            link_view.setView(getMeta(this, linkPost?.link!!))
                        } else {
                            if (isConnectedToInternet()) {
                                // The fetch starts on a background thread. uiThread brings the
                                // result back to the main thread before the database write and the
                                // view change.
                                linkPost?.doAsync {
                                    link_view.setLink(linkPost?.link!!, true, object : ViewListener {
                                        override fun onSuccess(status: Boolean, meta: MetaData?) {
                                            uiThread {
                                                if (meta != null) {
                                                    // The metadata's url is overwritten with the post's
                                                    // link before it is stored.
                                                    meta.url = linkPost?.link!!
                                                    setMeta(this@with, meta)
                                                }
                                                // The plain link text is hidden on success even when
                                                // meta is null.
                                                link_holder.gone()
                                            }
                                        }

                                        // On error the plain link text stays visible and nothing
                                        // is stored.
                                        override fun onError(e: Exception) {}
                                    })
                                }
                            }
                        }
                    }

                    like_button.setLiked(linkPost?.isLiked!!)

                }
                else -> {
                    textPost = post as TextPost

                    user_pic.displayImage(textPost?.picture)
                    name_text.text = textPost?.name
                    post_text.text = textPost?.post?.cleanHTML()
                    time_text.text = TimeUtils.convertLongToTime(textPost?.time!!)
                    numberOfComments = textPost?.noOfComments!!
                    authorId = textPost?.userId!!
                    no_of_likes.text = "${NumberUtils.format(textPost?.noOfLikes!!)} ${getLikes(textPost?.noOfLikes!!)}"

                    no_of_comments.text = "${NumberUtils.format(textPost?.noOfComments!!)} ${getComments(textPost?.noOfComments!!)}"

                    no_of_likes.setOnClickListener {
                        like_button.onClick(like_button)
                    }

                    like_button.setOnLikeListener(object : OnLikeListener {
                        override fun liked(likeButton: LikeButton?) {
                            if (isConnectedToInternet()) {
                                doLike(true, textPost?.noOfLikes!!, 1, textPost?.userId!!, textPost?.post!!)
                                textPost?.isLiked = true
                            } else {
                                Toast.makeText(this@ViewPost, "No Internet Connection", Toast.LENGTH_SHORT).show()
                                like_button.setLiked(textPost?.isLiked!!)
                                textPost?.isLiked = false
                            }

                        }

                        override fun unLiked(likeButton: LikeButton?) {
                            if (isConnectedToInternet()) {
                                doLike(false, textPost?.noOfLikes!!, 1, textPost?.userId!!, textPost?.post!!)
                                textPost?.isLiked = false
                            } else {
                                Toast.makeText(this@ViewPost, "No Internet Connection", Toast.LENGTH_SHORT).show()
                                like_button.setLiked(textPost?.isLiked!!)
                                textPost?.isLiked = true
                            }
                        }
                    })

                    like_button.setLiked(textPost?.isLiked!!)

                }
            }
        }
    }

    /**
     * index 1 changes likes and index 2 changes comments, up or down by increaseBy. Only the
     * stored counts change; labels are set by the callers. For example, updatePost(2, true, 3) on
     * an image post with 4 comments leaves noOfComments at 7.
     */
    private fun updatePost(index: Int, increase: Boolean, increaseBy: Int = 1) {
        isUpdated = true
        when (index) {
            1 -> {    //likes
                when (type) {
                    2 -> if (increase) imagePost?.noOfLikes = imagePost?.noOfLikes!! + increaseBy
                    else imagePost?.noOfLikes = imagePost?.noOfLikes!! - increaseBy

                    3 -> if (increase) linkPost?.noOfLikes = linkPost?.noOfLikes!! + increaseBy
                    else linkPost?.noOfLikes = linkPost?.noOfLikes!! - increaseBy

                    else -> if (increase) textPost?.noOfLikes = textPost?.noOfLikes!! + increaseBy
                    else textPost?.noOfLikes = textPost?.noOfLikes!! - increaseBy
                }
            }

            2 -> {  //comments
                when (type) {
                    2 -> if (increase) imagePost?.noOfComments = imagePost?.noOfComments!! + increaseBy
                    else imagePost?.noOfComments = imagePost?.noOfComments!! - increaseBy

                    3 -> if (increase) linkPost?.noOfComments = linkPost?.noOfComments!! + increaseBy
                    else linkPost?.noOfComments = linkPost?.noOfComments!! - increaseBy

                    else -> if (increase) textPost?.noOfComments = textPost?.noOfComments!! + increaseBy
                    else textPost?.noOfComments = textPost?.noOfComments!! - increaseBy
                }
            }
        }
    }

    /**
     * Puts the adapter over the shared commentsList and wires the comment box. A non-empty comment
     * is sent only after the user confirms with YES.
     */
    private fun initListeners() {
        comments?.layoutManager = LinearLayoutManager(this)
        commentAdapter = CommentAdapter(this, commentsList)
        comments?.adapter = commentAdapter
        add_post.setOnClickListener {
            if (add_comment.text.toString().isNotEmpty()) {
                alert("Add comment?") {
                    positiveButton("YES") {
                        sendComment()
                    }
                    negativeButton("NO") {}
                }.show()
            } else Toast.makeText(this, "You can't post an empty comment", Toast.LENGTH_SHORT).show()
        }
        // Tapping the comments area focuses the input and asks for the soft keyboard. If focus is
        // refused, nothing happens.
        comments_container.setOnClickListener {
            if (add_comment.requestFocus()) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(add_comment, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * Fetches only page 0 of the comments for postId. A failed request is only logged, and the
     * progress view stays shown. When offline, the progress view is hidden and no comments load.
     */
    private fun getComments() {
        if (isConnectedToInternet()) {
            "https://api.example/hconnect/App/get_comments.php".httpPost(listOf("page" to 0, Pair("post_id", postId)))
                    .responseString {
                        _, _, result ->
                        when (result) {
                            is Result.Failure -> {
                                e("GET COMMENTS ${result.error}")
                            }
                            is Result.Success -> {
                                val data = result.value
                                v("list comments $data")
                                // progress_view is checked for null before it is hidden, since the
                                // callback can arrive when the view is not there.
                                if (progress_view != null)
                                    progress_view.gone()

                                try {
                                    val mObject = data.toJsonObject()
                                    if (mObject.successful()) {
                                        val result = JSONUtils.getComments(mObject)
                                        // Appends to whatever the list already holds, including
                                        // comments added by sendComment before this answer came
                                        // back.
                                        commentsList.addAll(result)
                                        // The title, the refresh and the count correction happen
                                        // only when at least one comment exists. An empty result
                                        // leaves the title hidden.
                                        if (commentsList.size > 0) {
                                            comments_title.visible()
                                            commentAdapter?.notifyDataSetChanged()
                                            updateComments()
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Parse errors show a toast. A response that is not successful
                                    // is dropped silently.
                                    Toast.makeText(this@ViewPost, "Error getting comments", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
        } else progress_view?.gone()
    }

    /**
     * Raises the stored comment count to the number of comments loaded when more were loaded, and
     * shows it. Fewer loaded comments change nothing, since only the first page is loaded. For
     * example, if the stored count is 3 and 5 comments are loaded, count is 2, "5 comments" is
     * shown, and the stored count rises by 2 to 5.
     */
    private fun updateComments() {
        if (post is TextPost || post is ImagePost || post is LinkPost) {
            when (type) {
                1 -> {
                    textPost = post as TextPost

                    val count = Math.abs(textPost?.noOfComments!! - commentsList.size)
                    if (commentsList.size > textPost?.noOfComments!!) {
                        val number = if (commentsList.size > textPost?.noOfComments!!) commentsList.size
                        else textPost?.noOfComments!!
                        no_of_comments.text = "${NumberUtils.format(number)} ${getComments(number)}"
                        updatePost(2, commentsList.size > textPost?.noOfComments!!, count)
                    }
                }

                2 -> {
                    imagePost = post as ImagePost

                    val count = Math.abs(imagePost?.noOfComments!! - commentsList.size)
                    if (commentsList.size > imagePost?.noOfComments!!) {
                        val number = if (commentsList.size > imagePost?.noOfComments!!) commentsList.size
                        else imagePost?.noOfComments!!
                        no_of_comments.text = "${NumberUtils.format(number)} ${getComments(number)}"
                        updatePost(2, commentsList.size > imagePost?.noOfComments!!, count)
                    }

                }

                3 -> {
                    linkPost = post as LinkPost

                    val count = Math.abs(linkPost?.noOfComments!! - commentsList.size)
                    if (commentsList.size > linkPost?.noOfComments!!) {
                        val number = if (commentsList.size > linkPost?.noOfComments!!) commentsList.size
                        else linkPost?.noOfComments!!
                        no_of_comments.text = "${NumberUtils.format(number)} ${getComments(number)}"
                        updatePost(2, commentsList.size > linkPost?.noOfComments!!, count)
                    }

                }
            }
        }
    }

    /**
     * Updates the visible like count at once, before the server answers, from the count held
     * before the tap, and the stored count with it, so a quick second tap counts from this one.
     * postId.toInt() throws if postId is not numeric.
     */
    fun doLike(isLike: Boolean, noOfLikes: Int, type: Int, userId: String, post: String) {
        // The post type goes into the analytics bundle for the "like" and "unlike" events.
        val bundle = Bundle()
        bundle.putInt("type", type)
        // isLike picks the direction, so a like adds one to the stored count and an unlike
        // subtracts one.
        updatePost(1, isLike)
        if (isLike) {
            // For example, liking a post with noOfLikes 4 shows the formatted 5 followed by
            // "likes".
            no_of_likes.text = "${NumberUtils.format(noOfLikes + 1)} ${getLikes(noOfLikes + 1)}"
            reactToPost(postId.toInt(), isLike, userId, post)
            logEvent(bundle, "like")
        } else {
            no_of_likes.text = "${NumberUtils.format(noOfLikes - 1)} ${getLikes(noOfLikes - 1)}"
            reactToPost(postId.toInt(), isLike, userId, post)
            logEvent(bundle, "unlike")
        }
    }

    private fun reactToPost(postId: Int, isLike: Boolean, userId: String, post: String) {
        // status 1 sends a like and 2 an unlike. The user is always the signed-in one from
        // PrefsManager, not the post's author passed as userId.
        val map = listOf("status" to if (isLike) 1 else 2,
                "post_id" to postId,
                "user_id" to prefsManager.id)

        "https://api.example/hconnect/App/react_to_post.php".httpPost(map)
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            // A failed request is only logged.
                            e("dogoogle sign in ${result.error}")
                        }
                        is Result.Success -> {
                            // The stored like count changed with the tap. On failure the label,
                            // the stored count and isLiked keep their optimistic values.
                            // Only a like is announced, and never to the post's own author.
                            if (isLike && prefsManager.id != userId)
                                PushUtils.sendPhpPush(prefsManager.name + " has liked your post",
                                        post,
                                        prefsManager.pic,
                                        "like",
                                        postId.toString(),
                                        userId)
                        }
                    }
                }
    }

    /**
     * The comment is added to the list and counted on screen before the request is sent. Nothing
     * is undone if the request fails.
     */
    fun sendComment() {
        hideKeyboard()
        comments_title.visible()
        // The time shown is the device's current time from TimeUtils.getPhpDate, not a time from
        // the server.
        commentsList.add(Comment(prefsManager.name,
                prefsManager.pic,
                TimeUtils.getPhpDate(),
                add_comment.text.toString()))

        commentAdapter?.notifyDataSetChanged()
        numberOfComments++
        no_of_comments.text = "${NumberUtils.format(numberOfComments)} ${getComments(numberOfComments)}"

        // Both the list entry and this request text are read before the field is cleared at the
        // end of the method. The request itself runs asynchronously.
        val comment = add_comment.value()
        val map = listOf("comment" to comment,
                "post_id" to postId,
                "user_id" to prefsManager.id)

        "https://api.example/hconnect/App/add_comment.php".httpPost(map)
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            e("dogoogle sign in ${result.error}")
                        }
                        is Result.Success -> {
                            val data = result.value
                            v("add comment$data")
                            // The stored comment count, which is what goes back to the caller,
                            // rises only on success. The on-screen count was already raised above.
                            updatePost(2, true)
                            val bundle = Bundle()
                            bundle.putInt("type", type)
                            logEvent(bundle, "comment")
                            // Commenting on one's own post sends no push.
                            if (prefsManager.id != authorId)
                                PushUtils.sendPhpPush(prefsManager.name + " has commented on your post",
                                        comment,
                                        prefsManager.pic,
                                        "comment",
                                        postId,
                                        authorId)
                        }
                    }
                }
        // Clearing happens right after the request is queued, without waiting for the answer.
        add_comment.setText("")
    }

    /**
     * Loads a post by postId and then runs the same steps as the intent path, plus showing the
     * hidden like and comment controls. Offline, nothing is requested and those controls stay
     * hidden.
     */
    private fun getPost() {
        if (isConnectedToInternet()) {
            val map = listOf("post_id" to postId, "user_id" to prefsManager.id)

            "https://api.example/hconnect/App/get_post.php".httpPost(map)
                    .responseString {
                        _, _, result ->
                        when (result) {
                            is Result.Failure -> {
                                e("dogoogle sign in ${result.error}")
                            }
                            is Result.Success -> {
                                val data = result.value
                                try {
                                    val mObject = data.toJsonObject()
                                    if (mObject.successful()) {
                                        // The post is read from the "posts" array of the response.
                                        val array = mObject.array<JsonObject>("posts")
                                        val post = JSONUtils.getPost(array)
                                        // type and postId are replaced with the values from the
                                        // server before the cast below chooses the class.
                                        type = post?.type.wrapCast()
                                        postId = post?.id.wrapCast()
                                        // this@ViewPost is needed because the local val post
                                        // shadows the field.
                                        this@ViewPost.post = when (type) {
                                            2 -> post?.data as ImagePost
                                            3 -> post?.data as LinkPost
                                            else -> post?.data as TextPost
                                        }

                                        getComments()
                                        comment_image.visible()
                                        like_button.visible()
                                        initView()
                                        initListeners()
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow goes through onBackPressed, so the changed post is returned
            // the same way as with the back key.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super.onBackPressed is not called; finish ends the activity after the result is set.
     */
    override fun onBackPressed() {
        val intent = Intent()
        if (isUpdated) {
            when (type) {
                2 -> {
                    intent.putExtra("data", imagePost)
                }
                3 -> {
                    intent.putExtra("data", linkPost)
                }
                else -> {
                    intent.putExtra("data", textPost)
                }
            }
            // The "position" extra from the launching intent is passed back unchanged, or -1 if
            // there was none.
            intent.putExtra("position", getIntent().getIntExtra("position", -1))
            setResult(123, intent)
            finish()
        } else {
            // Result code 1 with an empty intent means nothing was changed.
            setResult(1, intent)
            finish()
        }

    }


    /**
     * This overload only picks the label word; the no-argument getComments is the network fetch.
     * For example, 1 gives "comment", while 0 or 5 give "comments".
     */
    private fun getComments(comments: Int): String {
        return if (comments == 1) "comment" else "comments"
    }

    /**
     * Same rule as the comment label: exactly 1 gives "like", any other count gives "likes".
     */
    private fun getLikes(likes: Int): String {
        return if (likes == 1) "like" else "likes"
    }

}
