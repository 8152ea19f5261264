/*
 * Shows the events for one event id. The id goes into the fragment's arguments and is read back in
 * onCreate. Once the view exists, the id is sent as a form field in a POST request. The reply is
 * parsed as JSON in the response callback. On success the events are saved through the database
 * helper and bound to the RecyclerView, and tapping an item opens ViewEvent. Swipe-to-refresh is
 * turned off, so the list loads once per view, and a failed request, a bad reply or no connection
 * each ends in a toast.
 */
package com.apps.hacklabgh.hacklabconnect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.activities.ViewEvent
import com.apps.hacklabgh.hacklabconnect.adapters.EventsAdapter
import com.apps.hacklabgh.hacklabconnect.offline.DatabaseOperations
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.JSONUtils
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.database
import com.apps.hacklabgh.hacklabconnect.utils.gone
import com.apps.hacklabgh.hacklabconnect.utils.inflate
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.successful
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import com.apps.hacklabgh.hacklabconnect.views.DividerItemDecoration
import com.beust.klaxon.JsonObject
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.github.rahatarmanahmed.cpv.CircularProgressView
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * A simple [Fragment] subclass.
 * Use the {@link EventsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
class EventsFragment : Fragment() {
    /**
     * Set from the arguments in onCreate and sent as hacklab_event_id; it stays 0 when the
     * fragment was built without arguments.
     */
    private var eventId: Int = 0
    /**
     * Re-read from the context each time getEvents runs; it is null when there is no context, and
     * then the save below is skipped by the safe call.
     */
    private var dbo: DatabaseOperations? = null
    /**
     * Set in onViewCreated before getEvents runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefsManager: PrefsManager

    companion object {
        private const val ARG_EVENT_ID = "event_id"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param eventId the event id sent when loading the events
         * @return A new instance of fragment EventsFragment.
         */
        fun newInstance(eventId: Int): EventsFragment {
            // The id goes into the arguments Bundle so the system can restore it when it recreates
            // the fragment, which a constructor parameter would not survive.
            return EventsFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_EVENT_ID, eventId)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return container?.inflate(R.layout.fragment_events)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val refreshLayout: SwipeRefreshLayout = requireView().findViewById(R.id.refresh)
        // Turning the gesture off leaves getEvents in onViewCreated as the only place the list is
        // loaded.
        refreshLayout.isEnabled = false
        prefsManager = PrefsManager(context!!)
        getEvents()
    }

    private fun getEvents() {
        dbo = context?.database
        // The layout manager and divider are attached before the request starts, so they are ready
        // when the adapter arrives; each run of getEvents adds one more divider decoration.
        requireView().findViewById<RecyclerView>(R.id.events)?.layoutManager = LinearLayoutManager(context)
        val itemDecoration = DividerItemDecoration(context?.let { ContextCompat.getDrawable(it, R.drawable.divider) })
        requireView().findViewById<RecyclerView>(R.id.events)?.addItemDecoration(itemDecoration)
        if(context?.isConnectedToInternet().wrapCast()) {
            "https://hconnect.example/hconnect/App/get_events.php"
                    .httpPost(listOf(
                            "hacklab_event_id" to eventId
                    ))
                    .responseString{ _, _, result ->
                        when(result) {
                            is Result.Failure -> {
                                // The progress view is only hidden once a reply parses, so it
                                // stays visible after a failed request.
                                e( "list event ${result.error}")
                                context?.toast("Error fetching events")
                            }
                            is Result.Success -> {
                                v("list event ${result.value}")
                                try {
                                    // A malformed body throws here and is caught below.
                                    val responseJson: JsonObject = result.value.toJsonObject()
                                    // Any reply that parses ends the loading.
                                    requireView().findViewById<CircularProgressView>(R.id.progress_view)?.gone()
                                    if(responseJson.successful()) {
                                        // Only the "events" array of the reply is handed to
                                        // JSONUtils for conversion.
                                        val events = JSONUtils.getEvents(responseJson.array("events"))
                                        // An empty list leaves the list without an adapter, and
                                        // nothing is written to the database.
                                        if(!events.isEmpty()) {
                                            // The fetched list is saved before it is shown; the
                                            // call is skipped when dbo is null.
                                            dbo?.setEvents(dbo, events)
                                            requireView().findViewById<RecyclerView>(R.id.events)?.adapter = EventsAdapter(events) {
                                                // The tapped item is passed to ViewEvent under the
                                                // "event" extra.
                                                context?.startActivity<ViewEvent>("event" to it)
                                            }
                                        }
                                    } else context?.toast("Error fetching events")
                                } catch (ex: Exception) {
                                    // This also catches the IllegalStateException that requireView
                                    // throws when the view is already gone before the reply
                                    // arrives.
                                    context?.toast("Error fetching events")
                                }
                            }
                        }
                    }
        } else {
            context?.toast("Internet Connection Unavailable")
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // onCreate runs before onViewCreated, so eventId is set before getEvents sends it.
            eventId = it.getInt(ARG_EVENT_ID)
        }
    }
}
