/*
 * Fetches the speakers of one event over HTTP and lists them. newInstance puts the event id into
 * the arguments bundle, and onCreate copies it into eventId before the view exists. onViewCreated
 * disables swipe refresh and calls getSpeakers. getSpeakers sets up the RecyclerView and, when
 * connected, posts hacklab_event_id and handles the string reply. A failure, a rejected reply or
 * an unparsable reply each show an error toast, while an accepted reply with speakers sets a
 * SpeakerAdapter.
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
import com.apps.hacklabgh.hacklabconnect.adapters.SpeakerAdapter
import com.apps.hacklabgh.hacklabconnect.utils.JSONUtils
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.gone
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.successful
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import com.apps.hacklabgh.hacklabconnect.views.DividerItemDecoration
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.github.rahatarmanahmed.cpv.CircularProgressView

import org.jetbrains.anko.toast

class SpeakersFragment : Fragment() {
    /**
     * Stays 0 when no arguments were given; onCreate fills it before the request is made in
     * onViewCreated.
     */
    private var eventId: Int = 0

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_speakers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // The refresh gesture is disabled, so the list loads once each time the view is created.
        refresh.isEnabled = false
        getSpeakers()
    }

    private fun getSpeakers() {
        var recyclerView = view?.findViewById<RecyclerView>(R.id.speakers)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // Without a context, the decoration receives a null drawable.
        val dividerItemDecoration = DividerItemDecoration(context?.let { ContextCompat.getDrawable(it, R.drawable.divider) })
        view?.findViewById<RecyclerView>(R.id.speakers)?.addItemDecoration(dividerItemDecoration)
        // The connectivity check on a nullable context goes through wrapCast; when it fails, only
        // a toast is shown and the progress view stays visible.
        if (context?.isConnectedToInternet().wrapCast())
            "https://api.example/hconnect/App/get_speakers_for_hacklab_event.php".httpPost(listOf("hacklab_event_id" to eventId))
                    .responseString { _, _, result ->
                        when (result) {
                            is Result.Failure -> {
                                // On failure, the progress view is not hidden; the error is only
                                // logged and toasted.
                                e("list event ${result.error}")
                                context?.toast("Error fetching events")
                            }
                            is Result.Success -> {
                                val data = result.value
                                v("list event $data")
                                try {
                                    // Any exception from parsing or from building the speaker list
                                    // is caught below and becomes the same toast.
                                    var response = data.toJsonObject()
                                    // Any reply that parses ends the loading.
                                    view?.findViewById<CircularProgressView>(R.id.progress_view)?.gone()
                                    // Only replies that successful() accepts are turned into
                                    // speakers.
                                    if (response.successful()) {
                                        val speakers = JSONUtils.getEventSpeakers(response)
                                        // An empty speaker list sets no adapter.
                                        if (speakers.isNotEmpty()) {
                                            // The view is looked up again when the reply arrives;
                                            // if the fragment's view is gone by then, nothing is
                                            // set.
                                            view?.findViewById<RecyclerView>(R.id.speakers)?.adapter =
                                                    context?.let { SpeakerAdapter(it, speakers) }
                                        }
                                    } else context?.toast("Error fetching events")
                                } catch (e: Exception) {
                                    context?.toast("Error fetching events")
                                }
                            }
                        }

                    }
        else {
            context?.toast("Internet Connection Unavailable")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, eventId keeps its default of 0.
        arguments?.let {
            eventId = it.getInt(ARG_EVENT_ID)
        }
    }

    companion object {
        /**
         * This is the single key used both by newInstance to write the id and by onCreate to read
         * it.
         */
        private var ARG_EVENT_ID: String = "event_id"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment SpeakersFragment.
         */
        fun newInstance(eventId: Int) =
                SpeakersFragment().apply {
                    // Arguments are kept when the system re-creates the fragment, so onCreate
                    // restores eventId from them.
                    arguments = Bundle().apply {
                        putInt(ARG_EVENT_ID, eventId)
                    }
                }
    }
}
