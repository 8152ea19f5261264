/*
 * Shows the notifications returned by DatabaseOperations in a list. onCreateView inflates the
 * layout, stores the RecyclerView in a field and then calls getNotification, which needs that
 * field to be set first. getNotification runs the query in the background and returns to the main
 * thread to either set a NotificationAdapter or show the empty text. Tapping an item with a
 * non-empty postId opens ViewPost, passing that id under the key "post_id".
 */
package com.apps.hacklabgh.hacklabconnect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.activities.ViewPost
import com.apps.hacklabgh.hacklabconnect.adapters.NotificationAdapter
import com.apps.hacklabgh.hacklabconnect.offline.DatabaseOperations
import com.apps.hacklabgh.hacklabconnect.utils.NotificationItem
import com.apps.hacklabgh.hacklabconnect.utils.database
import com.apps.hacklabgh.hacklabconnect.utils.gone
import com.apps.hacklabgh.hacklabconnect.utils.inflate
import com.apps.hacklabgh.hacklabconnect.utils.visible
import com.apps.hacklabgh.hacklabconnect.views.DividerItemDecoration

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class NotificationFragment : Fragment() {
    /**
     * Set in getNotification from context.database; if it is null, the query result is null and
     * neither the list nor the empty text changes.
     */
    var dbo: DatabaseOperations? = null
    var recyclerView: RecyclerView? = null
    /**
     * Replaced by the query result, so its initial empty list is never shown.
     */
    var notifications: ArrayList<NotificationItem>? = ArrayList()
    companion object {
         fun newInstance() = NotificationFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If container is null, v is null, so no RecyclerView is found and null is returned.
        val v = container?.inflate(R.layout.fragment_notification)
        recyclerView = v?.findViewById(R.id.notifications)
        // The fragment's view is not yet set here; it is read only later, inside uiThread.
        getNotification()
        return v
    }

    private fun getNotification() {
        dbo = context?.database
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // Requires an attached context, because context!! throws otherwise.
        val dividerItemDecoration = DividerItemDecoration(ContextCompat.getDrawable(context!!, R.drawable.divider))
        recyclerView?.addItemDecoration(dividerItemDecoration)
        // The query runs off the main thread; the views are changed back on the main thread, in
        // uiThread.
        doAsync {
            notifications = dbo?.getNotifications(dbo)
            if (notifications != null) {
                // An empty list shows the empty TextView and sets no adapter.
                if (notifications!!.size > 0) {
                    uiThread {
                        view?.findViewById<TextView>(R.id.empty)?.gone()
                        // The click lambda receives a NotificationItem; items whose postId is
                        // empty do nothing.
                        recyclerView?.adapter = NotificationAdapter(context!!, notifications!!, {
                            if (it.postId.isNotEmpty())
                                context?.startActivity<ViewPost>("post_id" to it.postId)
                        })
                    }
                }
                else {
                    uiThread {
                        view?.findViewById<TextView>(R.id.empty)?.visible()
                    }
                }
            }
        }

    }
}
