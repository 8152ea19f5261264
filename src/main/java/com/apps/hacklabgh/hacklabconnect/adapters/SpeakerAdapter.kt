/*
 * Shows a list of Speaker entries in a RecyclerView using speaker_layout rows. The ViewHolder
 * finds the row's views once, when the row is created. onBindViewHolder then fills them from the
 * speaker at the given position: a bold name, the about text, a picture loaded with displayImage
 * and an optional event name. Rows have no click handling.
 */
package com.apps.hacklabgh.hacklabconnect.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.Speaker
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.apps.hacklabgh.hacklabconnect.utils.gone
import com.apps.hacklabgh.hacklabconnect.utils.inflate
import com.apps.hacklabgh.hacklabconnect.utils.setFont
import com.apps.hacklabgh.hacklabconnect.utils.visible

import java.util.ArrayList

class SpeakerAdapter(private var mContext : Context, private val speakers : ArrayList<Speaker>) : RecyclerView.Adapter<SpeakerAdapter.ViewHolder>(){

    private var prefsManager: PrefsManager = PrefsManager(mContext)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.speaker_layout))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        speakers[position].apply {
            with(holder) {
                nameText.setFont("Gotham-Bold.otf")
                aboutText.setFont()
                speakerPic.displayImage(picture)
                nameText.text = name
                aboutText.text = about
                // Rows are recycled, so both branches must set visibility. Otherwise a row hidden
                // for a speaker with no event name would stay hidden when reused for one that has
                // it. isBlank also treats a name made only of spaces as absent.
                if (eventName.isBlank()) {
                    eventNameText.gone()
                } else {
                    eventNameText.visible()
                    eventNameText.text = eventName
                }
            }
        }
    }

    override fun getItemCount(): Int = speakers.size

    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView){
        var nameText: TextView = convertView.findViewById(R.id.name_text)
        var aboutText: TextView = convertView.findViewById(R.id.about_text)
        var eventNameText: TextView = convertView.findViewById(R.id.event_name_text)
        var container: RelativeLayout = convertView.findViewById(R.id.container)
        var speakerPic : ImageView = convertView.findViewById(R.id.speaker_pic)
    }
}
