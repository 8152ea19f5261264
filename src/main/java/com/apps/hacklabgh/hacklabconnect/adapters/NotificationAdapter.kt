/*
 * Lists notifications in a RecyclerView, each row showing a picture, title, message, time and type
 * icon. onBindViewHolder hands the item at a position to bindItem, which fills the views. For an
 * item not yet read, bindItem also calls the database's hasSeenNotification with the item's time,
 * so merely binding a row triggers that call. Taps go to the callback given to the adapter, which
 * each ViewHolder receives at creation.
 */
package com.apps.hacklabgh.hacklabconnect.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.offline.DatabaseOperations
import com.apps.hacklabgh.hacklabconnect.utils.NotificationItem
import com.apps.hacklabgh.hacklabconnect.utils.TimeUtils
import com.apps.hacklabgh.hacklabconnect.utils.database
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.apps.hacklabgh.hacklabconnect.utils.inflate
import com.apps.hacklabgh.hacklabconnect.utils.setFont
import de.hdodenhof.circleimageview.CircleImageView

class NotificationAdapter(context: Context, private val notifications: ArrayList<NotificationItem>,
                            private val itemClick: (NotificationItem) -> Unit): RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    private var context = context
    override fun getItemCount(): Int = notifications.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.notification_layout), itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(notifications[position])
    }

    /**
     * ViewHolder is a nested class, not an inner one, so inside bindItem the name context resolves
     * to the item view's own Context, not the adapter's field.
     */
    class ViewHolder(convertView: View, private val itemClick: (NotificationItem) -> Unit) : RecyclerView.ViewHolder(convertView){
        fun bindItem(model: NotificationItem): View {
            itemView.apply {

                findViewById<TextView>(R.id.title_text).setFont()
                findViewById<TextView>(R.id.message_text).setFont()
                findViewById<TextView>(R.id.time_text).setFont("Gotham-Light.otf")

                findViewById<CircleImageView>(R.id.user_pic).displayImage(model.pic)
                findViewById<TextView>(R.id.title_text).text = model.title
                findViewById<TextView>(R.id.message_text).text = model.message
                findViewById<TextView>(R.id.time_text).text = TimeUtils.convertLongToTime(model.time)

                // Only the exact strings post, comment and like get their own icons; any other
                // type gets the announcement icon. Every branch sets an image, so a recycled row
                // never keeps an old icon.
                when (model.type) {
                    "post" -> findViewById<ImageView>(R.id.type_image).setImageResource(R.drawable.ic_post)
                    "comment" -> findViewById<ImageView>(R.id.type_image).setImageResource(R.drawable.ic_comment)
                    "like" -> findViewById<ImageView>(R.id.type_image).setImageResource(R.drawable.ic_like)
                    else -> findViewById<ImageView>(R.id.type_image).setImageResource(R.drawable.ic_announcement)

                }

                // This check runs on every bind, so scrolling back to an item whose isRead is
                // still false makes the call again.
                if (!model.isRead) {
                    val database: DatabaseOperations = context.database
                    database.hasSeenNotification(database, model.time)
                }

                setOnClickListener { itemClick(model) }
            }

            return itemView
        }
    }
}
