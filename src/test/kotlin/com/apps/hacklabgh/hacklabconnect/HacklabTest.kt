/*
 * Drives the hacklab screens under Robolectric: Home's Events tab lists the hacklabs from the back
 * end, and ViewHacklabEvent's pager shows an Events, a Speakers and an About page for one hacklab.
 * Each test pauses the choreographer, launches a screen and waits with settle, so frames are drawn
 * only as the looper's clock moves. row() then forces a fixed-size layout so a RecyclerView's rows
 * exist and can be read. openHacklab builds the HacklabEvent from backEnd.hacklabs and draws one
 * frame, so the pager's pages are attached before page() looks them up by fragment type. Failure
 * cases either stop the back end or point AppLink at a local server whose reply is empty or not
 * JSON.
 */
package com.apps.hacklabgh.hacklabconnect

import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.apps.hacklabgh.hacklabconnect.activities.Home
import com.apps.hacklabgh.hacklabconnect.activities.ViewEvent
import com.apps.hacklabgh.hacklabconnect.activities.ViewHacklabEvent
import com.apps.hacklabgh.hacklabconnect.fragments.AboutFragment
import com.apps.hacklabgh.hacklabconnect.fragments.EventsFragment
import com.apps.hacklabgh.hacklabconnect.fragments.SpeakersFragment
import com.apps.hacklabgh.hacklabconnect.offline.DatabaseOperations
import com.apps.hacklabgh.hacklabconnect.utils.Event
import com.apps.hacklabgh.hacklabconnect.utils.HacklabEvent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import standin.AppLink
import java.text.SimpleDateFormat

class HacklabTest : AppTest() {

    /**
     * The progress views animate without end: with frames drawn as soon as they are asked for, idling
     * the looper never ends. Frames are drawn only as the clock moves, so waits move it (settle).
     */
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
    }

    /** Home's Events tab, the list of hacklabs. */
    private fun hacklabsTab(home: Home): View {
        // FragmentPagerAdapter tags each page with the pager's id and its index; index 1 is the
        // second tab, which HomeTest shows is the hacklab list.
        val tag = "android:switcher:${R.id.viewpager}:1"
        // The pager adds its pages only during a layout pass, so the fragment can be missing until
        // settle has drawn a frame.
        settle("the Events tab") { home.supportFragmentManager.findFragmentByTag(tag) != null }
        return home.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    @Test
    fun eventsTabListsTheHacklabsAndATapOpensOne() {
        newUser()
        logIn()
        val list = hacklabsTab(launch<Home>()).findViewById<RecyclerView>(R.id.hacklab_events)!!
        // Three is the number of hacklabs the back end starts with. The test reads row 1 and then
        // taps row 0.
        settle("the hacklabs") { list.adapter?.itemCount == 3 }
        assertEquals("Hacklab Kumasi 2018", list.row(1).text(R.id.event_name))

        // Row 0 is backEnd.hacklabs[0], so the HacklabEvent parcelled under "hacklab_event" must
        // carry id 1 and that entry's about text.
        list.row(0).performClick()
        val next = nextStarted()!!
        assertEquals(ViewHacklabEvent::class.java.name, next.component!!.className)
        val hacklab = next.getParcelableExtra<HacklabEvent>("hacklab_event")!!
        assertEquals(1, hacklab.id)
        assertEquals(backEnd.hacklabs[0]["about"], hacklab.about)
    }

    @Test
    fun eventsTabShowsTheHacklabsEventsCachesThemAndATapOpensOne() {
        val screen = openHacklab(0)
        val list = screen.page<EventsFragment>().findViewById<RecyclerView>(R.id.events)
        // For the first hacklab the back end serves two events, so the list must settle at two
        // rows.
        settle("the events") { list.adapter?.itemCount == 2 }
        val row = list.row(1)
        assertEquals("Demo Day", row.text(R.id.title))
        assertEquals("Sunday, 13 October", row.text(R.id.date_text))
        assertEquals("2:00 PM - 6:00 PM", row.text(R.id.duration))
        assertEquals("Accra Digital Centre, Main Stage", row.text(R.id.location_text))

        // Opening the events page also writes the events to the local database. Sorting by id
        // makes the check independent of the order in which rows are read back, and each cached
        // event keeps its speakers and schedule in the back end's order.
        val db = DatabaseOperations(app)
        val cached = db.getEvents(db).sortedBy { it.id }
        assertEquals(listOf("101", "102"), cached.map { it.id })
        assertEquals(listOf("Ama Owusu", "Kwame Mensah"), cached[0].speakers!!.map { it.name })
        assertEquals(listOf("Registration", "Keynote"), cached[0].schedule!!.map { it.name })

        // A tap on row 1 starts ViewEvent with that row's Event parcelled under "event".
        row.performClick()
        val next = nextStarted()!!
        assertEquals(ViewEvent::class.java.name, next.component!!.className)
        assertEquals("102", next.getParcelableExtra<Event>("event")!!.id)
    }

    @Test
    fun viewEventShowsDescriptionSpeakersScheduleAndAddsToCalendar() {
        // The intent started by the tapped row is reused, so ViewEvent gets exactly the Event
        // extra that the events list built.
        val event = openHacklab(0).let { screen ->
            val list = screen.page<EventsFragment>().findViewById<RecyclerView>(R.id.events)
            settle("the events") { list.adapter?.itemCount == 2 }
            list.row(0).performClick()
            nextStarted()!!
        }
        val view = launch<ViewEvent>(event)
        assertEquals("Welcome, rules of the hackathon and the challenge statements.", view.findViewById<TextView>(R.id.about_text).text.toString())
        val speakers = view.findViewById<RecyclerView>(R.id.speaker)!!
        assertEquals("Kwame Mensah", speakers.row(1).text(R.id.name_text))
        assertEquals("CTO, Farmly", speakers.row(1).text(R.id.about_text))
        val schedule = view.findViewById<RecyclerView>(R.id.event_schedule)!!
        assertEquals("Keynote", schedule.row(1).text(R.id.name_text))
        assertEquals("10:00 AM", schedule.row(1).text(R.id.start_time_text))

        // A tap on the event picture asks for a calendar insert. Begin and end are compared as
        // epoch millis parsed by SimpleDateFormat in the default time zone, so the app must read
        // the same local-time strings in that zone.
        view.findViewById<View>(R.id.event_pic).performClick()
        val calendar = nextStarted()!!
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        assertEquals(Intent.ACTION_INSERT, calendar.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.data)
        assertEquals(date.parse("2019-10-12 09:00:00")!!.time, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(date.parse("2019-10-12 11:00:00")!!.time, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals("Opening Ceremony", calendar.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Accra Digital Centre, Hall A", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION))

        // An event without speakers or schedule hides both sections.
        val bare = Event("9", "Meetup", "", "Chat", "", "", "", "", arrayListOf(), null)
        // bare has an empty speaker list and a null schedule, which covers both ways a section can
        // be missing.
        val empty = launch<ViewEvent>(Intent(app, ViewEvent::class.java).putExtra("event", bare))
        assertEquals(View.GONE, empty.findViewById<View>(R.id.speakers_title).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.schedule_title).visibility)
    }

    @Test
    fun speakersTabListsEverySpeakerOfTheHacklabWithTheirEvent() {
        // The Speakers page gathers the speakers of every event of the hacklab, three in all. Row
        // 2 must show that speaker's event name, and the name must be visible.
        val list = openHacklab(0).page<SpeakersFragment>().findViewById<RecyclerView>(R.id.speakers)
        settle("the speakers") { list.adapter?.itemCount == 3 }
        val row = list.row(2)
        assertEquals("Efua Asante", row.text(R.id.name_text))
        assertEquals("Partner, West Africa Ventures", row.text(R.id.about_text))
        assertEquals("Demo Day", row.text(R.id.event_name_text))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.event_name_text).visibility)
    }

    @Test
    fun aboutTabShowsTheHacklabsAbout() {
        // The third hacklab is used here, so the About text is checked against an entry other than
        // the first.
        val page = openHacklab(2).page<AboutFragment>()
        assertEquals(backEnd.hacklabs[2]["about"], page.text(R.id.about_text))
    }

    @Test
    fun aFailedFetchShowsTheErrorAndKeepsTheProgress() {
        // With the back end stopped, both the Events page and the Speakers page fail and each
        // shows one toast. The events list gets no adapter and its progress view stays visible.
        backEnd.stop()
        val screen = openHacklab(0)
        settle("the errors of the Events and Speakers tabs") { ShadowToast.shownToastCount() == 2 }
        assertEquals("Error fetching events", ShadowToast.getTextOfLatestToast())
        val events = screen.page<EventsFragment>()
        assertEquals(null, events.findViewById<RecyclerView>(R.id.events).adapter)
        assertEquals(View.VISIBLE, events.findViewById<View>(R.id.progress_view).visibility)
    }

    @Test
    fun anEmptyOrUnreadableHacklabListEndsTheLoading() {
        newUser()
        logIn()
        // A success reply with an empty array must still hide the progress view. Each server is
        // stopped with no delay before the next case.
        val empty = serve("{\"success\":1,\"hacklab_events\":[]}")
        // AppLink.pointAt sends the app's requests to the local server's port instead of to the
        // back end.
        AppLink.pointAt(empty.address.port)
        val tab = hacklabsTab(launch<Home>())
        settle("the empty list") { tab.findViewById<View>(R.id.progress_view).visibility == View.GONE }
        empty.stop(0)

        // An HTML body cannot be read as JSON, so the tab must show the same error toast as a
        // failed request.
        val broken = serve("<html><body>Server error</body></html>")
        AppLink.pointAt(broken.address.port)
        hacklabsTab(launch<Home>())
        settle("the error") { ShadowToast.getTextOfLatestToast() == "Error fetching events" }
        broken.stop(0)
    }

    @Test
    fun aHacklabWithoutEventsOrAnUnreadableReplyEndsTheLoading() {
        // The third hacklab has no events. Both pages must end their loading with no rows, and the
        // events list is left without an adapter.
        val screen = openHacklab(2)
        val none = screen.page<EventsFragment>()
        settle("the empty events and speakers") {
            listOf(none, screen.page<SpeakersFragment>()).all { it.findViewById<View>(R.id.progress_view).visibility == View.GONE }
        }
        assertEquals(null, none.findViewById<RecyclerView>(R.id.events).adapter)

        val broken = serve("<html><body>Server error</body></html>")
        AppLink.pointAt(broken.address.port)
        // The toast count is reset so that the count of 2 covers only the toasts from this second
        // opening.
        ShadowToast.reset()
        openHacklab(0)
        settle("the errors of the Events and Speakers tabs") { ShadowToast.shownToastCount() == 2 }
        assertEquals("Error fetching events", ShadowToast.getTextOfLatestToast())
        broken.stop(0)
    }

    private fun openHacklab(index: Int): ViewHacklabEvent {
        val h = backEnd.hacklabs[index]
        // The id is stored as a string in the back end's map and parsed here, so the extra matches
        // what the Events tab would pass for the same hacklab.
        val hacklab = HacklabEvent(h["id"]!!.toInt(), h["name"]!!, h["pic"]!!, h["about"]!!)
        // The ViewPager creates its pages when first laid out.
        return launch<ViewHacklabEvent>(Intent(app, ViewHacklabEvent::class.java).putExtra("hacklab_event", hacklab)).also { frame() }
    }

    /**
     * single() fails when the activity holds no fragment of type F or more than one, so each page
     * type must appear exactly once.
     */
    private inline fun <reified F : Fragment> ViewHacklabEvent.page(): View =
        supportFragmentManager.fragments.filterIsInstance<F>().single().requireView()

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** The row at [position], after laying the list out. */
    private fun RecyclerView.row(position: Int): View {
        // RecyclerView creates view holders only during layout. Measuring exactly 1080 by 5000
        // lays out enough rows for the positions these tests read.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 5000)
        // A position that was not laid out gives null, and the !! then fails the test.
        return findViewHolderForAdapterPosition(position)!!.itemView
    }
}
