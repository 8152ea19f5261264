/*
 * Shows a scrolling feed of text, image and link posts plus a loading row, and lets the user like
 * or unlike each post. getItemViewType maps each post's type code to a row layout,
 * onCreateViewHolder inflates that layout into a holder, and onBindViewHolder fills the holder
 * from the post's data. A scroll listener asks the registered OnLoadMoreListener for more posts
 * when the list nears its end, and the isLoading flag blocks repeat requests until setLoaded is
 * called. A like goes through doLike, which updates the count on screen with updateLike and
 * reports it to the backend with reactToPost. Link rows show a preview card built from metadata
 * cached in DatabaseOperations, and fetch that metadata with RichLinkView when it is not cached.
 */
package com.apps.hacklabgh.hacklabconnect.adapters

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.offline.DatabaseOperations
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.ImagePost
import com.apps.hacklabgh.hacklabconnect.utils.LinkPost
import com.apps.hacklabgh.hacklabconnect.utils.NumberUtils
import com.apps.hacklabgh.hacklabconnect.utils.OnLoadMoreListener
import com.apps.hacklabgh.hacklabconnect.utils.Post
import com.apps.hacklabgh.hacklabconnect.utils.PushUtils
import com.apps.hacklabgh.hacklabconnect.utils.TextPost
import com.apps.hacklabgh.hacklabconnect.utils.TimeUtils
import com.apps.hacklabgh.hacklabconnect.utils.cleanHTML
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.gone
import com.apps.hacklabgh.hacklabconnect.utils.inflate
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.logEvent
import com.apps.hacklabgh.hacklabconnect.utils.setFont
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.apps.hacklabgh.hacklabconnect.utils.visible
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import com.apps.hacklabgh.hacklabconnect.views.ImageDialog
import com.apps.hacklabgh.hacklabconnect.views.richlink.MetaData
import com.apps.hacklabgh.hacklabconnect.views.richlink.RichLinkView
import com.apps.hacklabgh.hacklabconnect.views.richlink.ViewListener
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.like.LikeButton
import com.like.OnLikeListener
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.doAsync

/**
 * The RecyclerView passed in must already have a LinearLayoutManager, because init casts its
 * layoutManager to that class and throws otherwise. posts is the list this adapter shows and
 * changes in place through update, add and updateLike, so callers that keep a reference see those
 * changes.
 */
class TimelineAdapter(context: Context, recyclerView: RecyclerView, internal val posts:ArrayList<Post>, private val itemClick: (Post, Int) -> Unit):
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    //constants
    private var viewTypeLink = 0
    /**
     * Row view type ids are separate from the post type codes: post type 2 gives viewTypeImage
     * (1), 3 gives viewTypeLink (0), 4 gives viewProgress (3), and any other code gives
     * viewTypeText (2).
     */
    private val viewTypeImage = 1
    private val viewTypeText = 2
    private val viewProgress = 3
    //interfaces
    private var mOnLoadMoreListener: OnLoadMoreListener? = null
    //local variables
    internal var mContext: Context = context
    /**
     * Supplies the current user's id, name and picture, which reactToPost sends to the backend and
     * puts in push messages.
     */
    private var prefsManager: PrefsManager = PrefsManager(context)
    /**
     * Holds the cached link metadata that link rows read with hasMeta and getMeta and write with
     * setMeta.
     */
    internal var dbo: DatabaseOperations = DatabaseOperations(context)
    /**
     * The number of rows from the end at which loading more starts. For example, with 20 items and
     * the last visible row at position 15, 20 <= 15 + 5 holds and a load starts.
     */
    private val visibleThreshold = 5
    private var lastVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Set to true when a load starts and cleared only by setLoaded, so further scroll events do
     * not start a second load while one is running.
     */
    private var isLoading: Boolean = false

    fun setOnLoadMoreListener(mOnLoadMoreListener: OnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener
    }

    fun removeOnLoadMoreListener(){
        mOnLoadMoreListener = null
    }

    /**
     * The caller must call this once new posts are added; until then, no further load-more request
     * fires.
     */
    fun setLoaded() {
        isLoading = false
    }

    init {
        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager

        // Runs on every scroll event, including small ones, so both counts are read again each
        // time rather than cached.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                totalItemCount = linearLayoutManager.itemCount
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // With no listener registered, isLoading stays false and the check simply
                    // repeats on later scrolls.
                    if (mOnLoadMoreListener != null) {
                        isLoading = true
                        mOnLoadMoreListener!!.onLoadMore()
                    }
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return posts.size
    }

    /**
     * Reads the type code of the post at this position; the code must agree with the class of
     * post.data, because onBindViewHolder casts data by row type.
     */
    override fun getItemViewType(position: Int): Int {
        return when (posts[position].type) {
            2 -> viewTypeImage
            3 -> viewTypeLink
            4 -> viewProgress
            else -> viewTypeText
        }
    }

    /**
     * Chooses the layout and holder class for each view type; any type other than link, image or
     * loading gets the text layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder : RecyclerView.ViewHolder
        if (viewType == viewTypeLink){
            val view = parent.inflate(R.layout.url_layout)
            holder = LinkViewHolder(view)
        }
        else if (viewType == viewTypeImage){
            val view = parent.inflate(R.layout.pic_layout)
            holder = ImageViewHolder(view)
        }else if (viewType == viewProgress){
            val view = parent.inflate(R.layout.layout_loading_item)
            holder = LoadingViewHolder(view)
        }else{
            val view = parent.inflate(R.layout.text_layout)
            holder = TextViewHolder(view)
        }
        return holder
    }

    /**
     * Each branch casts post.data to the class for its row (LinkPost, ImagePost or TextPost), so a
     * post whose type code and data class disagree throws ClassCastException here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LinkViewHolder){
            val item = posts[position].data as LinkPost
            //setting up the fonts
            holder.nameText.setFont("Gotham-Bold.otf")
            holder.timeText.setFont("Gotham-Light.otf")
            holder.commentsText.setFont()
            holder.likesText.setFont()
            //setting the parameters
            holder.nameText.text = item.name
            holder.timeText.text = TimeUtils.convertLongToTime(item.time)
            holder.postText.text = item.post.cleanHTML()
            // getLikes uses the singular word only for exactly 1, so 1 like reads as the formatted
            // number followed by "like", and 0 or 2 use "likes".
            holder.likesText.text = "${NumberUtils.format(item.noOfLikes)} ${getLikes(item.noOfLikes)}"
            holder.commentsText.text = "${NumberUtils.format(item.noOfComments)} ${getComments(item.noOfComments)}"
            holder.userPic.displayImage(item.picture)
            // Tapping the like count forwards the tap to the like button, so it takes the same
            // liked or unliked path as tapping the button itself.
            holder.likesText.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    holder.likeButton.onClick(holder.likeButton)
                }

            })
            holder.likeButton.isLiked = item.isLiked
            holder.linkHolder.text = item.link
            // A recycled row starts again from the plain link: the card, its title and its link show
            // once this post's preview is set.
            holder.linkHolder.visible()
            holder.linkCard.gone()
            holder.linkTitle.visible()
            holder.linkURL.visible()
            // The plain link and the preview card both open the post's link in a Custom Tab whose
            // toolbar uses the primary color.
            holder.linkHolder.setOnClickListener {
                val builder = CustomTabsIntent.Builder()
                builder.setToolbarColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(mContext, Uri.parse(item.link))
            }
            holder.linkCard.setOnClickListener {
                val builder = CustomTabsIntent.Builder()
                builder.setToolbarColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(mContext, Uri.parse(item.link))
            }
            //set on click listener
            holder.likeButton.setOnLikeListener(object : OnLikeListener {
                // Online, this records the like with type code 3 for link posts. Offline, it shows
                // a toast and sets the button back to the stored isLiked state, so the screen does
                // not show a like that was never sent.
                override fun liked(likeButton: LikeButton) {
                    if (mContext.isConnectedToInternet()) {
                        doLike(true, position,posts[position].id, 3, item.userId, item.post)
                    } else {
                        Toast.makeText(mContext,"No Internet Connection", Toast.LENGTH_SHORT).show()
                        holder.likeButton.isLiked = item.isLiked
                    }
                }

                override fun unLiked(likeButton: LikeButton) {
                    if (mContext.isConnectedToInternet()) {
                        doLike(false, position,posts[position].id, 3, item.userId, item.post)
                    } else {
                        Toast.makeText(mContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
                        holder.likeButton.isLiked = item.isLiked
                    }
                }

            })
            // Online, a cached preview is drawn at once; otherwise the metadata is fetched in the
            // background. The offline branch below only reads the cache.
            if (mContext.isConnectedToInternet()) {
                //check if the link has been cached
                if (dbo.hasMeta(dbo,item.link)) {
                    //the meta data is cached so display the links
                    holder.linkHolder.gone()
                    holder.linkCard.visible()
                    holder.linkTitle.setFont()
                    holder.linkURL.setFont("Gotham-Light.otf")
                    val metaData = dbo.getMeta(dbo,item.link)
                    if (metaData != null) {
                        holder.linkImage.displayImage(metaData.imageurl,2)
                        // The card title uses the page title, falls back to the description when
                        // the title is empty, and is hidden when both are empty. The URL line is
                        // hidden when the stored url is empty.
                        if (metaData.title.isEmpty() || metaData.title == ""){
                            if (metaData.description.isEmpty() || metaData.description == ""){
                                holder.linkTitle.visibility = View.GONE
                            }else{
                                holder.linkTitle.text = metaData.description
                            }
                        }else{
                            holder.linkTitle.text = metaData.title
                        }
                        if (metaData.url.isEmpty() || metaData.url == ""){
                            holder.linkURL.visibility = View.GONE
                        }else{
                            holder.linkURL.text = metaData.url
                        }
                    }
                } else {
                    // doAsync starts the metadata fetch off the calling thread, so binding the row
                    // does not wait for the page.
                    mContext.doAsync {
                        //the meta data is not cached so load the url
                        holder.richLinkView.setLink(item.link, false, object : ViewListener {
                            override fun onSuccess(status: Boolean, metaData:MetaData) {
                                // The url is replaced with the post's own link before saving, so
                                // the next hasMeta or getMeta lookup with item.link finds this
                                // record.
                                metaData.url = item.link
                                dbo.setMeta(dbo,metaData)
                                // A row recycled for another post meanwhile keeps that post's link.
                                if (holder.linkHolder.text.toString() != item.link) return
                                holder.linkHolder.gone()
                                holder.linkCard.visible()
                                holder.linkTitle.setFont()
                                holder.linkURL.setFont("Gotham-Light.otf")
                                holder.linkImage.displayImage(metaData.imageurl,2)
                                if (metaData.title.isEmpty() || metaData.title == ""){
                                    if (metaData.description.isEmpty() || metaData.description == ""){
                                        holder.linkTitle.visibility = View.GONE
                                    }else{
                                        holder.linkTitle.text = metaData.description
                                    }
                                }else{
                                    holder.linkTitle.text = metaData.title
                                }
                                if (metaData.url.isEmpty() || metaData.url == ""){
                                    holder.linkURL.visibility = View.GONE
                                }else{
                                    holder.linkURL.text = metaData.url
                                }
                            }
                            // On a failed fetch nothing is cached and the row keeps showing the
                            // plain link text.
                            override fun onError(e:Exception) {  }
                        })
                    }
                }
            }else {
                holder.linkTitle.setFont()
                holder.linkURL.setFont("Gotham-Light.otf")
                // Offline, a link whose preview was never cached stays a plain link.
                val metaData = dbo.getMeta(dbo,item.link)
                if (metaData != null) {
                    holder.linkHolder.gone()
                    holder.linkCard.visible()
                    holder.linkImage.displayImage(metaData.imageurl,2)
                    if (metaData.title.isEmpty() || metaData.title == ""){
                        if (metaData.description.isEmpty() || metaData.description == ""){
                            holder.linkTitle.visibility = View.GONE
                        }else{
                            holder.linkTitle.text = metaData.description
                        }
                    }else{
                        holder.linkTitle.text = metaData.title
                    }
                    if (metaData.url.isEmpty() || metaData.url == ""){
                        holder.linkURL.visibility = View.GONE
                    }else{
                        holder.linkURL.text = metaData.url
                    }
                }
            }
            // The row click passes the post and the position it had when bound to the click
            // callback given in the constructor.
            holder.container.setOnClickListener { itemClick(posts[position], position) }
        }else if (holder is ImageViewHolder){
            val item = posts[position].data as ImagePost
            //setting up the fonts
            holder.nameText.setFont("Gotham-Bold.otf")
            holder.timeText.setFont("Gotham-Light.otf")
            holder.commentsText.setFont()
            holder.likesText.setFont()
            //setting the parameters
            holder.nameText.text = item.name
            holder.timeText.text = TimeUtils.convertLongToTime(item.time)
            holder.postText.text = item.post.cleanHTML()
            holder.likesText.text = "${NumberUtils.format(item.noOfLikes)} ${getLikes(item.noOfLikes)}"
            holder.commentsText.text = "${NumberUtils.format(item.noOfComments)} ${getComments(item.noOfComments)}"
            holder.pic.displayImage(item.image, 2)
            // Tapping the image opens it in an ImageDialog.
            holder.pic.setOnClickListener {
                ImageDialog(mContext).showImage(item.image)
            }
            holder.userPic.displayImage(item.picture)
            holder.likesText.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    holder.likeButton.onClick(holder.likeButton)
                }

            })
                //set on click listener
            holder.likeButton.setOnLikeListener(object : OnLikeListener {
                override fun liked(likeButton: LikeButton) {
                    if (mContext.isConnectedToInternet()) {
                        doLike(true, position,posts[position].id, 2, item.userId, item.post)
                    } else {
                        Toast.makeText(mContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
                        holder.likeButton.isLiked = item.isLiked
                    }
                }

                override fun unLiked(likeButton: LikeButton) {
                    if (mContext.isConnectedToInternet()) {
                        doLike(false, position,posts[position].id, 2, item.userId, item.post)
                    } else {
                        Toast.makeText(mContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
                        holder.likeButton.isLiked = item.isLiked
                    }
                }

            })
            // Sets the button to the post's stored state so a recycled row does not show the
            // previous post's like.
            holder.likeButton.isLiked = item.isLiked
            holder.container.setOnClickListener { itemClick(posts[position], position) }
        }else if (holder is TextViewHolder){
            val item = posts[position].data as TextPost
            //setting up the fonts
            holder.nameText.setFont("Gotham-Bold.otf")
            holder.timeText.setFont("Gotham-Light.otf")
            holder.commentsText.setFont()
            holder.likesText.setFont()
            //setting the parameters
            holder.nameText.text = item.name
            holder.timeText.text = TimeUtils.convertLongToTime(item.time)
            holder.postText.text = item.post.cleanHTML()
            holder.likesText.text = "${NumberUtils.format(item.noOfLikes)} ${getLikes(item.noOfLikes)}"
            holder.commentsText.text = "${NumberUtils.format(item.noOfComments)} ${getComments(item.noOfComments)}"
            holder.userPic.displayImage(item.picture)
            holder.likesText.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    holder.likeButton.onClick(holder.likeButton)
                }

            })
            //set on click listener
            holder.likeButton.setOnLikeListener(object : OnLikeListener {
                override fun liked(likeButton: LikeButton) {
                    if (mContext.isConnectedToInternet()) {
                        doLike(true, position,posts[position].id, 1, item.userId, item.post)
                    } else {
                        Toast.makeText(mContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
                        holder.likeButton.isLiked = item.isLiked
                    }
                }

                override fun unLiked(likeButton: LikeButton) {
                    if (mContext.isConnectedToInternet()) {
                        doLike(false, position,posts[position].id, 1, item.userId, item.post)
                    } else {
                        Toast.makeText(mContext, "No Internet Connection", Toast.LENGTH_SHORT).show()
                        holder.likeButton.isLiked = item.isLiked
                    }
                }

            })
            holder.likeButton.isLiked = item.isLiked
            holder.container.setOnClickListener { itemClick(posts[position], position) }
        }else if (holder is LoadingViewHolder){
            // The loading row only shows an indeterminate spinner and has no data to bind.
            holder.progressBar.isIndeterminate = true
        }
    }

    /**
     * Replaces the data of one post and rebinds only that row. The post keeps its type code, so
     * the new data must match the class that code expects.
     */
    fun update(position: Int, data: Any){
        val post = posts[position]
        post.data = data
        posts[position] = post
        notifyItemChanged(position)
    }

    /**
     * Inserts the post at the top. Every existing row moves down by one position, so the whole
     * list is refreshed.
     */
    fun add(post : Post){
        posts.add(0, post)
        notifyDataSetChanged()
    }

    /**
     * Checks the connection again, then applies the like on screen before sending it to the
     * backend, and logs a "Like" or "Unlike" event with the post's type code. postId must be a
     * decimal integer string, because toInt throws NumberFormatException otherwise.
     */
    internal fun doLike(isLike : Boolean, position: Int, postId: String, type : Int, userId : String, post : String) {
        val bundle = Bundle()
        val event : String
        bundle.putInt("type", type)
        if (mContext.isConnectedToInternet()) {
            if (isLike) {
                updateLike(position, true)
                reactToPost(postId.toInt(), true,userId, post)
                event = "Like"
            } else {
                updateLike(position, false)
                reactToPost(postId.toInt(), false,userId, post)
                event = "Unlike"
            }
            mContext.logEvent(bundle, event)
        } else {
            Toast.makeText(mContext, "Internet Connection Unavailable", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Changes the like count by one and sets isLiked on the post's data, chosen by type code: 1 is
     * TextPost, 2 is ImagePost and 3 is LinkPost. For example, liking a post with 4 likes stores 5
     * and isLiked true. Any other type code leaves data null, so nothing changes and the row is
     * not refreshed.
     */
    private fun updateLike(position: Int, isLike : Boolean){
        val post = posts[position]
        var data : Any? = null
        if (isLike) {
            when (post.type) {
                1 -> {
                    data = post.data as TextPost
                    data.isLiked = true
                    data.noOfLikes += 1
                }
                3 -> {
                    data = post.data as LinkPost
                    data.noOfLikes += 1
                    data.isLiked = true
                }
                2 -> {
                    data = post.data as ImagePost
                    data.noOfLikes += 1
                    data.isLiked = true
                }
            }
        }
        else {
            when (post.type) {
                1 -> {
                    data = post.data as TextPost
                    data.noOfLikes -= 1
                    data.isLiked = false
                }
                3 -> {
                    data = post.data as LinkPost
                    data.noOfLikes -= 1
                    data.isLiked = false
                }
                2 -> {
                    data = post.data as ImagePost
                    data.noOfLikes -= 1
                    data.isLiked = false
                }
            }
        }
        // Writing the post back and notifying its position rebinds that one row, which redraws the
        // count text and the like button from the new values.
        if (data != null){
            post.data = data
            posts[position] = post
            notifyItemChanged(position)
        }
    }

    /**
     * Sends a form POST to the backend with status 1 for a like or 2 for an unlike, plus the post
     * id and the current user's id taken from prefsManager. The reply arrives later in the
     * callback; a failure is only logged, and the count already changed by updateLike stays as it
     * is.
     */
    private fun reactToPost(postId : Int, isLike: Boolean, userId: String, post: String){
        val status = if (isLike) { 1 } else { 2 }
        "https://backend.example/hconnect/App/react_to_post.php".httpPost( listOf("status" to status, "post_id" to postId, "user_id" to prefsManager.id))
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> { e("dogoogle sign in ${result.error}")}
                        is Result.Success -> {v("liiiiike ${result.value}")
                            // A push is sent to the post's author only after a successful like,
                            // and never when users like their own posts.
                            if (isLike && prefsManager.id != userId){
                                PushUtils.sendPhpPush("${prefsManager.name} has liked your post", post, prefsManager.pic, "like",postId.toString(), userId)
                            }
                        }
                    }
                }
    }
    /**
     * Returns "comment" only for exactly 1; every other count, including 0, gets "comments".
     */
    private fun getComments(comments: Int): String {
        return if (comments == 1) {
            "comment"
        } else {
            "comments"
        }
    }
    private fun getLikes(likes: Int): String {
        return if (likes == 1) {
            "like"
        } else {
            "likes"
        }
    }

    //view holders
    class LinkViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView){
        /**
         * Each holder looks up its views once when it is created, and the bind code reuses these
         * references every time the row is recycled.
         */
        var nameText = convertView.findViewById<TextView>(R.id.name)
        var timeText = convertView.findViewById<TextView>(R.id.time)
        var commentsText = convertView.findViewById<TextView>(R.id.comments)
        var likesText = convertView.findViewById<TextView>(R.id.no_of_likes)
        var userPic = convertView.findViewById<CircleImageView>(R.id.user_pic)
        /**
         * The rich link view is used here only to fetch link metadata; the preview itself is drawn
         * with linkCard, linkImage, linkTitle and linkURL.
         */
        var richLinkView = convertView.findViewById<RichLinkView>(R.id.link)
        var postText = convertView.findViewById<TextView>(R.id.post)
        var container = convertView.findViewById<RelativeLayout>(R.id.container)
        var likeButton = convertView.findViewById<LikeButton>(R.id.like_button)
        /**
         * Shows the raw link. Bind also compares its text with the post's link to check that a
         * background fetch still belongs to the post now in this row.
         */
        var linkHolder = convertView.findViewById<TextView>(R.id.link_holder)
        var linkCard = convertView.findViewById<LinearLayout>(R.id.rich_link_card)
        var linkImage = convertView.findViewById<AppCompatImageView>(R.id.rich_link_image)
        var linkTitle = convertView.findViewById<TextView>(R.id.rich_link_title)
        var linkURL = convertView.findViewById<TextView>(R.id.rich_link_url)
    }
    class ImageViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView){
        var nameText = convertView.findViewById<TextView>(R.id.name)
        var timeText = convertView.findViewById<TextView>(R.id.time)
        var commentsText = convertView.findViewById<TextView>(R.id.comments)
        var likesText = convertView.findViewById<TextView>(R.id.no_of_likes)
        var userPic = convertView.findViewById<CircleImageView>(R.id.user_pic)
        var pic = convertView.findViewById<AppCompatImageView>(R.id.pic)
        var postText = convertView.findViewById<TextView>(R.id.post)
        var container = convertView.findViewById<RelativeLayout>(R.id.container)
        var likeButton = convertView.findViewById<LikeButton>(R.id.like_button)
    }

    class TextViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView){
        var nameText = convertView.findViewById<TextView>(R.id.name)
        var timeText = convertView.findViewById<TextView>(R.id.time)
        var commentsText = convertView.findViewById<TextView>(R.id.comments)
        var likesText = convertView.findViewById<TextView>(R.id.no_of_likes)
        var userPic = convertView.findViewById<CircleImageView>(R.id.user_pic)
        var postText = convertView.findViewById<TextView>(R.id.post)
        var container = convertView.findViewById<RelativeLayout>(R.id.container)
        var likeButton = convertView.findViewById<LikeButton>(R.id.like_button)
    }
    class LoadingViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView){
        /**
         * The only view in the loading row; bind sets it to indeterminate.
         */
        var progressBar = convertView.findViewById<ProgressBar>(R.id.progressBar1)
    }

}
