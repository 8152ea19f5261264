/*
 * Fetches all hacklab events with a plain GET request when the view is created and lists them in a
 * RecyclerView. Tapping an item opens ViewHacklabEvent. Unlike the event-id list, this fragment
 * takes no arguments, stores nothing locally and attaches its layout manager only after a
 * non-empty reply. A failed request, an unparseable reply and a non-successful status all show the
 * same toast, and a missing connection shows its own.
 */
package com.apps.hacklabgh.hacklabconnect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.activities.ViewHacklabEvent
import com.apps.hacklabgh.hacklabconnect.adapters.HacklabEventAdapter
import com.apps.hacklabgh.hacklabconnect.utils.JSONUtils
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.gone
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.successful
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import com.beust.klaxon.JsonObject
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.github.rahatarmanahmed.cpv.CircularProgressView
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * A simple [Fragment] subclass.
 * Use the {@link HacklabEventFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
class HacklabEventFragment : Fragment() {

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment HacklabEventFragment.
         */
        fun newInstance(): HacklabEventFragment {
            // No arguments are needed, so the factory only calls the empty constructor.
            return HacklabEventFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hacklab_event, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val refreshLayout: SwipeRefreshLayout = requireView().findViewById(R.id.refresh)
        // With swipe refresh off, the events load once each time the view is created.
        refreshLayout.isEnabled = false
        getEvents()
    }

    private fun getEvents() {
        // The request is sent only when the connectivity check passes; otherwise the user sees a
        // toast and nothing is fetched.
        if(context?.isConnectedToInternet().wrapCast()) {
            "https://hconnect.example/hconnect/App/get_hacklab_events.php"
                    .httpGet()
                    .responseString{ _, _, result ->
                        when(result) {
                            is Result.Failure -> {
                                // Here too the progress view stays visible after a failed request,
                                // since only a parsed reply hides it.
                                e( "list event ${result.error}")
                                context?.toast("Error fetching events")
                            }
                            is Result.Success -> {
                                v("list event ${result.value}")
                                try {
                                    // A non-JSON body makes toJsonObject throw; the catch below
                                    // handles it.
                                    val responseJson: JsonObject = result.value.toJsonObject()
                                    // Any reply that parses ends the loading.
                                    requireView().findViewById<CircularProgressView>(R.id.progress_view)?.gone()
                                    if(responseJson.successful()) {
                                        // The whole reply object goes to JSONUtils here, rather
                                        // than a single array taken from it.
                                        val events = JSONUtils.getHacklabEvents(responseJson)
                                        // When the server returns no events, the list stays empty.
                                        if(!events.isEmpty()) {
                                            // The layout manager is set only on this path, so an
                                            // empty result leaves the RecyclerView without one.
                                            requireView().findViewById<RecyclerView>(R.id.hacklab_events)?.layoutManager = LinearLayoutManager(context)
                                            requireView().findViewById<RecyclerView>(R.id.hacklab_events)?.adapter = HacklabEventAdapter(events) {
                                                // The tapped item is passed to ViewHacklabEvent
                                                // under the "hacklab_event" extra.
                                                context?.startActivity<ViewHacklabEvent>("hacklab_event" to it)
                                            }
                                        }
                                    } else context?.toast("Error fetching events")
                                } catch (ex: Exception) {
                                    // This catches parse errors as well as requireView's
                                    // IllegalStateException when the view was destroyed before the
                                    // reply came back.
                                    context?.toast("Error fetching events")
                                }
                            }
                        }
                    }
        } else {
            context?.toast("Internet Connection Unavailable")
        }
    }
}
