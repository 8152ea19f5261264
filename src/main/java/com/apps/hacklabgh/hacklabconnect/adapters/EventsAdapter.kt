/*
 * Lists events in a RecyclerView and reports taps. onCreateViewHolder inflates event_layout and
 * gives the click callback to each ViewHolder. onBindViewHolder passes the Event at that position
 * to bindItem, which sets fonts, text, a start-to-end time range and a formatted date, then
 * attaches the listener.
 */
package com.apps.hacklabgh.hacklabconnect.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.utils.Event
import com.apps.hacklabgh.hacklabconnect.utils.TimeUtils
import com.apps.hacklabgh.hacklabconnect.utils.inflate
import com.apps.hacklabgh.hacklabconnect.utils.setFont
import java.util.Calendar

class EventsAdapter(private val events: ArrayList<Event>, private val itemClick: (Event) -> Unit) : RecyclerView.Adapter<EventsAdapter.ViewHolder>() {

    override fun getItemCount(): Int = events.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.event_layout), itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(events[position])
    }

    class ViewHolder(convertView: View, private val itemClick: (Event) -> Unit) : RecyclerView.ViewHolder(convertView){
        /**
         * Looks up each view by id on every call instead of caching it. onBindViewHolder ignores
         * the returned itemView.
         */
        fun bindItem(model: Event): View {
            itemView.apply {
                findViewById<TextView>(R.id.title).setFont("Gotham-Bold.otf")
                findViewById<TextView>(R.id.description_text).setFont()
                findViewById<TextView>(R.id.location_text).setFont()
                findViewById<TextView>(R.id.duration).setFont()
                findViewById<TextView>(R.id.date_text).setFont()


                findViewById<TextView>(R.id.title).text = model.name
                findViewById<TextView>(R.id.description_text).text = model.description
                findViewById<TextView>(R.id.location_text).text = model.location
                findViewById<TextView>(R.id.duration).text = "${TimeUtils.getTimeFromDate(model.startTime)} - ${TimeUtils.getTimeFromDate(model.endTime)}"

                val cal: Calendar = TimeUtils.getPHPCalendar(model.date)
                // Calendar.MONTH counts from 0, so 1 is added: a March date gives 2, and getMonth
                // receives 3. DAY_OF_WEEK is passed unchanged, running from 1 for Sunday to 7 for
                // Saturday.
                findViewById<TextView>(R.id.date_text).text = "${TimeUtils.getDay(cal.get(Calendar.DAY_OF_WEEK))}, ${cal.get(Calendar.DAY_OF_MONTH)} ${TimeUtils.getMonth(cal.get(Calendar.MONTH)+1)}"


                // Setting the listener replaces the one from an earlier bind, so a recycled row
                // reports the event it now shows.
                setOnClickListener { itemClick(model) }

            }
            return itemView
        }
    }
}
