/*
 * Shows a scrolling list of posts fetched page by page from a server, saved to a local database,
 * and read back from that database when there is no connection or the first request fails.
 * onCreateView prepares the list and calls getPosts. A non-empty first page builds the adapter
 * through setupAdapter(). A refresh puts unseen posts at the top. A load-more page goes through
 * setupAdapter(2, ...), which first drops the placeholder row that showLoadMoreProgressbar added.
 * The fields page, isLoading and isLoadingMore are shared by the network callback, the load-more
 * listener and the refresh listener. onActivityResult applies edited or newly created posts
 * returned from the post screen.
 */
package com.apps.hacklabgh.hacklabconnect.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.activities.ViewPost
import com.apps.hacklabgh.hacklabconnect.adapters.TimelineAdapter
import com.apps.hacklabgh.hacklabconnect.offline.DatabaseOperations
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.*
import com.apps.hacklabgh.hacklabconnect.views.DividerItemDecoration
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.github.rahatarmanahmed.cpv.CircularProgressView
import java.util.Calendar
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

class TimelineFragment : Fragment() {

	var dbo: DatabaseOperations? = null
	var postList: ArrayList<Post>? = null
	var timelineAdapter: TimelineAdapter? = null
	private var posts: RecyclerView? = null

	/**
	 * Set while a getPosts request is out. The refresh listener will not start a second request
	 * while it is true.
	 */
	private var isLoading: Boolean = false
	/**
	 * Index of the last page asked for. onLoadMore raises it before the request, and a failed page
	 * lowers it again so the same page is fetched next time.
	 */
	private var page: Int = 0
	/**
	 * Lets only one load-more request run at a time. It is cleared in the UI step of
	 * setupAdapter(2), which runs on success and on failure alike.
	 */
	private var isLoadingMore = false
	private var progressView: CircularProgressView? = null
	private var refresh: SwipeRefreshLayout? = null

	private lateinit var prefsManager: PrefsManager

	companion object {
		fun newInstance(): TimelineFragment = TimelineFragment()
	}

	override fun onCreateView(inflater: LayoutInflater,
	                          container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		val view = container?.inflate(R.layout.fragment_timeline)
		progressView = view?.findViewById(R.id.progressV)
		refresh = view?.findViewById(R.id.swiperefresh)
		context?.let {
			prefsManager = PrefsManager(it)
			dbo = it.database
			posts = view?.findViewById(R.id.posts)
			posts?.apply {
				layoutManager = LinearLayoutManager(it)
			}
			val divider = ContextCompat.getDrawable(it, R.drawable.divider)
			val decoration = DividerItemDecoration(divider)
			posts?.addItemDecoration(decoration)
			// prefsManager must be set before this call, because getPosts reads prefsManager.id
			// and a lateinit field that is still unset would throw.
			getPosts()
		}
		return view
	}

	// action 1 merges newer posts at the top, action 2 appends a loaded page
	private fun setupAdapter(action: Int, data: ArrayList<Post> = arrayListOf()) {
		when (action) {
			1 -> doAsync {
				val newPostsData: ArrayList<Post> = dbo?.getNewPosts(dbo, data) ?: throw NullPointerException()
				if (newPostsData.isNotEmpty()) {
					dbo?.setPosts(dbo, newPostsData)
				}
				// The list the adapter reads changes on the UI thread only. Every row is bound again,
				// so rows below the merged posts take their new positions.
				uiThread {
					// Each new post goes in at its own index, so the batch keeps its order at the
					// top. For example, new [a, b] merged into [x, y] gives [a, b, x, y].
					newPostsData.withIndex().forEach { postList?.add(it.index, it.value) }
					timelineAdapter?.notifyDataSetChanged()
				}
			}
			2 -> {
				context?.runOnUiThread {
					// Removes the last row, which is the placeholder. The size after removal
					// equals the index the row had: with 11 rows, the placeholder at 10 is
					// removed, the size becomes 10, and position 10 is notified.
					postList?.size?.let { postList?.removeAt(it - 1) }
					postList?.size?.let { timelineAdapter?.notifyItemRemoved(it) }
				}
				doAsync {
					dbo?.setPosts(dbo, data)
					// The list the adapter reads changes on the UI thread only.
					uiThread {
						postList?.addAll(data)
						timelineAdapter?.notifyDataSetChanged()
						timelineAdapter?.setLoaded()
						isLoadingMore = false
					}
				}
			}
		}
	}

	private fun setupAdapter() {

		try {
			progressView?.gone()
			// Needs context, posts and postList to be non-null. Any exception, including a null
			// from one of them, is swallowed by the empty catch below, and the list is then left
			// without an adapter.
			timelineAdapter = TimelineAdapter(context!!, posts!!, postList!!, itemClick = { p, pos ->


				val data: Parcelable = when (p.type) {
					// The post type picks the Parcelable class sent to ViewPost: 2 is image, 3 is
					// link, and anything else is text. Request code 123 travels with the id, type
					// and adapter position.
					2 -> p.data as ImagePost
					3 -> p.data as LinkPost
					else -> p.data as TextPost
				}

				activity?.startActivityForResult<ViewPost>(123, "data" to data,
						"id" to p.id, "type" to p.type, "position" to pos)
			})

			posts?.adapter = timelineAdapter
			timelineAdapter?.setOnLoadMoreListener(object : OnLoadMoreListener {
				override fun onLoadMore() {
					if (!isLoadingMore) {
						isLoadingMore = true
						showLoadMoreProgressbar()
						// The page number is raised before the request, so the request asks for
						// the following page.
						page += 1
						getPosts(isLoadMore = true)
					}
				}
			})
		} catch (e: Exception) {
		}
	}

	private fun getOfflinePosts() {
		doAsync {
			// Replaces the list with whatever the database holds, and the adapter is then rebuilt
			// around it.
			postList = dbo?.getPosts(dbo)
			uiThread {
				setupAdapter()
				addSwipeToRefresh()
			}
		}
	}

	internal fun addSwipeToRefresh() {

		refresh?.let {
			it.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
				override fun onRefresh() {
					refresh?.startRefreshing()
					// A refresh runs only when online and no request is out. Otherwise the spinner
					// is stopped at once.
					if (context!!.isConnectedToInternet()) {
						if (!isLoading)
							getPosts(isRefresh = true)
						else
							refresh?.stopRefreshing()
					} else
						refresh?.stopRefreshing()
				}
			})
		}
	}

	private fun showLoadMoreProgressbar() {
		// A type 4 row with no data is appended as the load-more placeholder, and it is announced
		// at index size - 1.
		postList?.add(Post("", 4, null))
		postList?.size?.let { timelineAdapter?.notifyItemInserted(it - 1) }
	}

	private fun getPosts(isRefresh: Boolean = false, isLoadMore: Boolean = false) {
		// Without a connection, the cached posts are shown instead.
		if (context?.isConnectedToInternet().wrapCast()) {
			isLoading = true
			val params = if (isRefresh)
				// A refresh always asks for page 0, the newest posts, and leaves page unchanged.
				listOf("page" to 0, "user_id" to prefsManager.id)
			else
				listOf("page" to page, "user_id" to prefsManager.id)
			"https://posts-server.example/hconnect/App/get_posts.php".httpPost(params).responseString { _, _, result ->
				when (result) {
					is Result.Failure -> {
						e("dogoogle sign in ${result.error}")
						// A failed refresh or page can be asked for again: the refresh spinner stops,
						// and a page takes its load-more row away and is fetched again next time. A
						// failed first load shows the cached posts, as offline.
						isLoading = false
						refresh?.stopRefreshing()
						if (isLoadMore) {
							// Undoes the increment made in onLoadMore.
							page -= 1
							// With no data, this call only removes the placeholder row and clears
							// isLoadingMore.
							setupAdapter(2)
						} else if (!isRefresh) getOfflinePosts()
					}
					is Result.Success -> {
						val data = result.value
						v("dogoogle sign in $data")
						try {
							v("list event ${result.value}")
							progressView?.gone()
							try {
								addSwipeToRefresh()
								val jo = data.toJsonObject()
								if (jo.successful()) {
									val posts = JSONUtils.getPosts(jo.array("posts"))
									when {
										isRefresh -> {
											refresh?.stopRefreshing()
											val newPostsData: ArrayList<Post>? = dbo?.getNewPosts(dbo, posts)
											// The count drives the toast. One new post reads "1
											// New Post" and three read "3 New Posts".
											val count = newPostsData?.size.wrapCast()
											if (newPostsData?.isNotEmpty().wrapCast()) {
												if (newPostsData!!.isNotEmpty()) {
													newPostsData.withIndex().forEach { postList?.add(it.index, it.value) }
													dbo?.setPosts(dbo, newPostsData)
												}
												// Every row is bound again, so rows below the new
												// posts act on the post they show at its new position.
												timelineAdapter?.notifyDataSetChanged()
												val msg = if (count == 1) "Post" else "Posts"
												context?.toast("$count New $msg")
											} else {
												context?.toast("You are up to date")
											}
										}
										isLoadMore -> {
											// A page shorter than 10 posts is taken to be the last
											// one, so further load-more callbacks are switched
											// off; an empty page only takes the load-more row away.
											if (posts.isEmpty() || posts.size < 10)
												timelineAdapter?.removeOnLoadMoreListener()
											setupAdapter(2, posts)
										}
										else -> {
											// The first load replaces the list and stores it. The
											// adapter is built only when the page has at least one
											// post.
											postList = posts
											dbo?.setPosts(dbo, postList ?: throw NullPointerException())
											if (postList?.size.wrapCast() > 0) setupAdapter()
										}
									}
								}
							} catch (e: Exception) {
								// An unreadable reply is dropped as a failed one is: the refresh stops
								// and the page can be asked for again.
								refresh?.stopRefreshing()
								if (isLoadMore) {
									// Same rollback as for a failed request, so the page is asked
									// for again.
									page -= 1
									setupAdapter(2)
								}
							}
							isLoading = false
						} catch (e: Exception) {
						}
					}
				}
			}
		} else getOfflinePosts()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// These are result codes, not request codes. 123 brings back an edited post and its
		// position, and 321 brings back a newly created post.
		if (resultCode == 123) {
			try {
				// A missing position reads as -1, and then no update is made.
				if (data != null && data.getIntExtra("position", -1) != -1) {
					timelineAdapter?.update(data.getIntExtra("position", 0),
							data.getParcelableExtra("data"))
				}
			} catch (e: Exception) {
			}
		} else if (resultCode == 321) {
			data?.let {
				// The id arrives as an int and is stored as a string, 0 when absent. The post is
				// stamped with the current time, added to the adapter, and the list scrolls to the
				// top.
				val newPost = Post(it.getIntExtra("id", 0).toString(), it.getIntExtra("type", 0),
						it.getParcelableExtra("data"), Calendar.getInstance().timeInMillis)
				timelineAdapter?.add(newPost)
				(posts?.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
			}
		}
	}
}
