/*
 * Shows one event taken from the launching intent's "event" extra: its description, its name on
 * the collapsing toolbar, its picture, and lists of speakers and schedule entries. onCreate
 * inflates the layout, sets up the toolbar and then calls initEvent to fill the views. Tapping the
 * picture passes the event to addToCalender, which opens the system's new-calendar-event screen
 * prefilled with the event. The speaker or schedule section is hidden when it has no data.
 */
package com.apps.hacklabgh.hacklabconnect.activities

import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.adapters.ScheduleAdapter
import com.apps.hacklabgh.hacklabconnect.adapters.SpeakerAdapter
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.Event
import com.apps.hacklabgh.hacklabconnect.utils.TimeUtils
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.apps.hacklabgh.hacklabconnect.utils.gone
import com.apps.hacklabgh.hacklabconnect.utils.setFont
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import kotlinx.android.synthetic.main.activity_view_event.*

class ViewEvent : AppCompatActivity() {

    private lateinit var prefsManager: PrefsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_event)
        prefsManager = PrefsManager(this)

        setupActionBar()
        initEvent()

    }

    // The action bar title is cleared because the event name goes on the collapsing toolbar in
    // initEvent.
    private fun setupActionBar() {
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.title = ""
    }

    private fun initEvent() {
        // This is null when the extra is absent, and every use below goes through ?., so a missing
        // event leaves the views with their layout defaults.
        val event = intent.getParcelableExtra<Event>("event")

        about_title.setFont("Gotham-Bold.otf")
        speakers_title.setFont("Gotham-Bold.otf")
        schedule_title.setFont("Gotham-Bold.otf")
        about_text.setFont()
        // The click handler takes event as captured here; with a missing extra a tap does nothing.
        event_pic.setOnClickListener {
            event?.let { addToCalender(it) }
        }

        event?.apply {
            about_text.text = this.description
            collapsing_toolbar.title = this.name
            collapsing_toolbar.setCollapsedTitleTextAppearance(R.style.coll_toolbar_title)
            collapsing_toolbar.setExpandedTitleTextAppearance(R.style.exp_toolbar_title)
            event_pic.displayImage(this.picture, 3)

            // A null list and an empty list both end up in the else branch, so the !! on the next
            // line only runs on a non-empty list.
            if(this.speakers?.isNotEmpty().wrapCast()){
                speaker.layoutManager = LinearLayoutManager(this@ViewEvent)
                speaker.adapter = SpeakerAdapter(this@ViewEvent, this.speakers!!)
            } else {
                speakers_title.gone()
                speaker.gone()
            }

            // This uses the same null-or-empty rule as the speakers, here for the schedule list.
            if(this.schedule?.isNotEmpty().wrapCast()){
                event_schedule.layoutManager = LinearLayoutManager(this@ViewEvent)
                event_schedule.adapter = ScheduleAdapter(this.schedule!!, { })
            } else {
                schedule_title.gone()
                event_schedule.gone()
            }
        }

    }

    // ACTION_INSERT on Events.CONTENT_URI asks a calendar app to open a prefilled new-event form
    // rather than save anything directly. The begin and end extras hold times converted by
    // TimeUtils.convertPhpDate. AVAILABILITY_FREE marks the time as not busy.
    private fun addToCalender(event: Event){
        val intent = Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, TimeUtils.convertPhpDate(event.startTime))
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, TimeUtils.convertPhpDate(event.endTime))
                .putExtra(CalendarContract.Events.TITLE, event.name)
                .putExtra(CalendarContract.Events.DESCRIPTION, event.description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.location)
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
        startActivity(intent)
    }

    // The toolbar's up arrow arrives as android.R.id.home and is treated as a back press, so the
    // previous screen resumes instead of a parent being started.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home){
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

}
