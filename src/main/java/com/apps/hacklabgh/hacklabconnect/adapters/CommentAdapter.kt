/*
 * Shows a list of comments in a RecyclerView. Each row is inflated from comment_layout, and its
 * four views are looked up once in ViewHolder. onBindViewHolder then fills them from the Comment
 * at that position, passing the date through two TimeUtils conversions before display.
 */
package com.apps.hacklabgh.hacklabconnect.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.Comment
import com.apps.hacklabgh.hacklabconnect.utils.TimeUtils
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.apps.hacklabgh.hacklabconnect.utils.inflate
import com.apps.hacklabgh.hacklabconnect.utils.setFont

/**
 * Rows are read only by position and size, so a later change to the list shows only after the
 * adapter is notified of it.
 */
class CommentAdapter(context: Context, private val comments: ArrayList<Comment>): RecyclerView.Adapter<CommentAdapter.ViewHolder>() {

    private var mContext = context
    private var prefsManager = PrefsManager(context)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.comment_layout))
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        val comment = comments[pos]

        holder.nameText.setFont("Gotham-Bold.otf")
        holder.postText.setFont()
        holder.timeText.setFont()

        // Every view is set on every bind, so a recycled row takes its text from the current
        // comment.
        holder.userPic.displayImage(comment.picture)
        holder.nameText.text = comment.name
        // convertPhpDate first turns the raw date into the value that convertLongToTime then
        // formats.
        holder.timeText.text = TimeUtils.convertLongToTime(TimeUtils.convertPhpDate(comment.date))
        holder.postText.text = comment.comment
    }

    override fun getItemCount() = comments.size

    class ViewHolder(convertView: View): RecyclerView.ViewHolder(convertView){
        var userPic: ImageView = convertView.findViewById(R.id.user_pic)
        var nameText: TextView = convertView.findViewById(R.id.name_text)
        var postText: TextView = convertView.findViewById(R.id.post_text)
        var timeText: TextView = convertView.findViewById(R.id.time_text)
    }
}
