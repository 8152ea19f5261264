/*
 * Shows a list of Schedule entries in a RecyclerView, one schedule_layout row each, with start and
 * end times formatted by TimeUtils. onCreateViewHolder inflates a row and passes it the click
 * callback. onBindViewHolder looks up the entry by position and has the ViewHolder fill the row
 * and send a tap anywhere on it back to the callback with that entry.
 */
package com.apps.hacklabgh.hacklabconnect.adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.utils.Schedule
import com.apps.hacklabgh.hacklabconnect.utils.TimeUtils
import com.apps.hacklabgh.hacklabconnect.utils.inflate
import com.apps.hacklabgh.hacklabconnect.utils.setFont

import kotlinx.android.synthetic.main.schedule_layout.view.*

import java.util.ArrayList

class ScheduleAdapter(private val schedule: ArrayList<Schedule>, private val itemClick: (Schedule) -> Unit)
    : RecyclerView.Adapter<ScheduleAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.schedule_layout), itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        schedule[position].apply {
            holder.bindItem(this)
        }
    }

    override fun getItemCount(): Int = schedule.size

    class ViewHolder(convertView: View, private val itemClick: (Schedule) -> Unit) : RecyclerView.ViewHolder(convertView) {

        /**
         * Runs on every bind, so a recycled row gets its fonts, texts and click listener set again
         * for its new entry. The listener set here replaces the one left from the row's previous
         * entry.
         */
        fun bindItem(schedule: Schedule): View = itemView.apply {
            start_time_text.setFont("Gotham-Bold.otf")
            name_text.setFont("Gotham-Bold.otf")
            about_text.setFont()
            end_time_text.setFont()
            start_time_text.text = TimeUtils.getTimeFromDate(schedule.startTime)
            name_text.text = schedule.name
            about_text.text = schedule.description
            end_time_text.text = TimeUtils.getTimeFromDate(schedule.endTime)

            setOnClickListener { itemClick(schedule) }
        }
    }
}
