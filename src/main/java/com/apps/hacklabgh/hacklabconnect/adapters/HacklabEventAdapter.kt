/*
 * Shows HacklabEvent items as rows with a name and a picture, inflated from hacklab_event_layout.
 * Each ViewHolder keeps the click callback it was given at creation. On bind, it sets both views
 * and attaches a listener that passes the bound event to that callback.
 */
package com.apps.hacklabgh.hacklabconnect.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.utils.HacklabEvent
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.apps.hacklabgh.hacklabconnect.utils.inflate

class HacklabEventAdapter(private val models: ArrayList<HacklabEvent>, private val itemClick: (HacklabEvent) -> Unit) : RecyclerView.Adapter<HacklabEventAdapter.ViewHolder>() {

    override fun getItemCount(): Int = models.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.hacklab_event_layout), itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(models[position])
    }

    class ViewHolder(convertView: View, private val itemClick: (HacklabEvent) -> Unit) : RecyclerView.ViewHolder(convertView){
        /**
         * Returns itemView, which onBindViewHolder ignores.
         */
        fun bindItem(model: HacklabEvent): View {
            itemView.apply {

                findViewById<TextView>(R.id.event_name).text = model.name

                findViewById<ImageView>(R.id.event_pic).displayImage(model.picture, 2)

                // The listener is replaced on every bind, so a tap on a recycled row reports the
                // event it now shows.
                setOnClickListener { itemClick(model) }
            }

            return itemView
        }
    }
}
