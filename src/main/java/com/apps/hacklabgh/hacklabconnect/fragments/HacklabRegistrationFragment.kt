/*
 * Shows a user's registration for one hackathon event and lets them create, find, join, leave or
 * edit a team through HTTP posts. On each resume it checks availability, then asks for the user's
 * own team. The reply sets `state`, which is drawn in two steps: stateVisibility handles the
 * loading, no-team, closed and error views, and teamState handles the views that show a team. The
 * stored team code in prefs is the user's membership record: joining writes it, leaving clears it,
 * and getCurrentState falls back on it after most failures. Replies arrive asynchronously, so each
 * handler re-reads the view and context before touching them.
 */
package com.apps.hacklabgh.hacklabconnect.fragments

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.activities.RegisterTeam
import com.apps.hacklabgh.hacklabconnect.adapters.TeamMemberAdapter
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.JSONUtils
import com.apps.hacklabgh.hacklabconnect.utils.PushUtils
import com.apps.hacklabgh.hacklabconnect.utils.Team
import com.apps.hacklabgh.hacklabconnect.utils.TeamMember
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.gone
import com.apps.hacklabgh.hacklabconnect.utils.inflate
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.share
import com.apps.hacklabgh.hacklabconnect.utils.subscribeTo
import com.apps.hacklabgh.hacklabconnect.utils.successful
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.apps.hacklabgh.hacklabconnect.utils.unsubscribeFrom
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.apps.hacklabgh.hacklabconnect.utils.visible
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import com.apps.hacklabgh.hacklabconnect.utils.wrapCastDefault
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.github.rahatarmanahmed.cpv.CircularProgressView

import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity

class HacklabRegistrationFragment : Fragment() {

    /**
     * Read from the arguments in onCreate and sent with every request that is scoped to an event,
     * including joinTeam and the RegisterTeam screens.
     */
    private var hacklabEventId = 0
    private var hacklabEventName = ""

    /**
     * The team last loaded by getTeam or getUserTeam. Null until a reply parses, and null again
     * after leaving a team. Share and setupTeam do nothing while it is null.
     */
    private var team: Team? = null
    /**
     * The code being looked at. It is the stored code after onResume or getCurrentState, and the
     * typed code after a JOIN from the dialog. joinTeam writes it to prefs on join and resets it
     * to 0 on leave.
     */
    var teamCode = 0
    /**
     * Which panel is shown. The first four values are drawn by stateVisibility, and the team
     * values are drawn by teamState.
     */
    var state: State = State.LOADING

    /**
     * Kept as a field so the response callback in joinTeam can dismiss the same dialog it opened.
     */
    private var dialog: ProgressDialog? = null

    /**
     * Set in onViewCreated. Anything that uses it, including onResume, must run after the view
     * exists.
     */
    private lateinit var prefsManager: PrefsManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // With no container, no view is returned and onViewCreated is not called, so none of the
        // listeners get wired.
        return container?.inflate(R.layout.fragment_hacklab_registration)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefsManager = PrefsManager(requireContext())

        // The event name is already set here, because onCreate has read the arguments before the
        // view is created.
        requireView().findViewById<AppCompatTextView>(R.id.hackathon_title).text = hacklabEventName
        initListeners()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Without arguments, the event id stays 0 and the name stays empty.
        arguments?.apply {

            hacklabEventId = getInt(ARG_HACKLAB_EVENT_ID)
            hacklabEventName = getString(ARG_HACKLAB_EVENT_NAME).wrapCast()
        }

    }

    /**
     * Wires every button once per view. The join_team button is wired separately in setupTeam,
     * because its action depends on the loaded team.
     */
    private fun initListeners() {

        requireView().findViewById<Button>(R.id.team_register).setOnClickListener {

            // Opens team creation for this event. The edit flag is false, and no team is passed.
            context?.startActivity<RegisterTeam>("edit_team" to false, "hacklab_event_id" to hacklabEventId)

        }

        // Asks for a team code in a dialog and looks it up. For example, "4521" is accepted, while
        // "", "45a1" or a number too large for an Int gives a null from toIntOrNull and only shows
        // the invalid-code toast.
        requireView().findViewById<Button>(R.id.code_register).setOnClickListener {
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.team_code)

            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                    .setTitle("Enter Team Code\n")
                    .setPositiveButton("JOIN") { _, _ ->

                        val teamCode = view.findViewById<EditText>(R.id.team_code).text.toString()
                        if (teamCode.toIntOrNull() != null) {

                            // When offline, the code is neither stored nor looked up, and the
                            // current panel stays as it is.
                            if (requireContext().isConnectedToInternet()) {

                                state = State.LOADING
                                stateVisibility()

                                // Only a code that is a number gets here; anything else is an
                                // invalid code below.
                                this.teamCode = Integer.parseInt(teamCode)
                                // The stored code stays as it is: getTeam shows a team with another
                                // code as a team to join (JOIN_TEAM), unless the user leads it.

                                getTeam()
                            } else
                                Toast.makeText(requireContext(), "Internet Connection Unavailable", Toast.LENGTH_SHORT)
                                        .show()
                        } else {
                            // context?.let keeps the toast from running once the fragment is
                            // detached.
                            context?.let { Toast.makeText(it, "Invalid Team Code", Toast.LENGTH_SHORT).show() }
                        }
                    }.setNegativeButton("CANCEL") { _, _ ->

                    }.setView(view).show()
        }


        // Retry is shown only in the ERROR state and starts again from the stored code.
        requireView().findViewById<Button>(R.id.retry)?.setOnClickListener {

            getCurrentState()
        }

        // In JOIN_TEAM this button reads "Join Another Team". It drops the shown team from view
        // without any request, and the team object and teamCode are left as they are.
        requireView().findViewById<Button>(R.id.cancel_team).setOnClickListener {

            state = State.NO_TEAM
            stateVisibility()
        }

        requireView().findViewById<ImageView>(R.id.share).setOnClickListener {

            // Nothing is shared until a team has loaded.
            val name = team?.name ?: return@setOnClickListener
            context?.share(name, teamCode)

        }
    }


    /**
     * Chooses the panel from local data only. A nonzero stored code means the user has a team, so
     * it is fetched again. Otherwise the prefs flag picks between the registration panel and the
     * closed notice. Every failure path in this file except getUserTeam's network failure ends
     * here.
     */
    private fun getCurrentState() {
        // A reply may come after the user has left the screen: with no view there is nothing to show.
        if (view == null) return

        // 0 is the value that means no stored team, as written by joinTeam when the user leaves.
        if (prefsManager.teamCode != 0) {

            if (requireContext().isConnectedToInternet()) {

                state = State.LOADING
                teamCode = prefsManager.teamCode
                // The request is asynchronous, so the LOADING panel drawn below shows until its
                // reply redraws the screen.
                getUserTeam()

            } else {

                Toast.makeText(requireContext(), "Internet Connection Unavailable", Toast.LENGTH_SHORT).show()
                state = State.ERROR
            }


        } else {
            // Uses the flag held in prefs, not a new request, so this branch works offline.
            state = if (prefsManager.isRegistrationOpen) State.NO_TEAM else State.REGISTRATION_CLOSED
        }
        stateVisibility()
    }

    /**
     * Shows exactly one of the five base views for LOADING, NO_TEAM, REGISTRATION_CLOSED and
     * ERROR. For the team states no branch matches and nothing changes. That is why team replies
     * call teamState right after this.
     */
    fun stateVisibility() {
        if (view == null) return

        when (state) {

            State.LOADING -> {

                // Each view is looked up with ?., so a layout that lacks one of them is skipped
                // instead of failing.
                requireView().findViewById<CircularProgressView>(R.id.progress_view)?.visible()
                requireView().findViewById<LinearLayout>(R.id.team_container)?.gone()
                requireView().findViewById<RelativeLayout>(R.id.registration_container)?.gone()
                requireView().findViewById<TextView>(R.id.registration_closed)?.gone()
                requireView().findViewById<Button>(R.id.retry)?.gone()
            }
            State.NO_TEAM -> {

                requireView().findViewById<CircularProgressView>(R.id.progress_view)?.gone()
                requireView().findViewById<LinearLayout>(R.id.team_container)?.gone()
                requireView().findViewById<RelativeLayout>(R.id.registration_container)?.visible()
                requireView().findViewById<TextView>(R.id.registration_closed)?.gone()
                requireView().findViewById<Button>(R.id.retry)?.gone()

            }
            State.REGISTRATION_CLOSED -> {
                requireView().findViewById<CircularProgressView>(R.id.progress_view)?.gone()
                requireView().findViewById<LinearLayout>(R.id.team_container)?.gone()
                requireView().findViewById<RelativeLayout>(R.id.registration_container)?.gone()
                requireView().findViewById<TextView>(R.id.registration_closed)?.visible()
                requireView().findViewById<Button>(R.id.retry)?.gone()
            }

            State.ERROR -> {
                requireView().findViewById<CircularProgressView>(R.id.progress_view)?.gone()
                requireView().findViewById<LinearLayout>(R.id.team_container)?.gone()
                requireView().findViewById<RelativeLayout>(R.id.registration_container)?.gone()
                requireView().findViewById<TextView>(R.id.registration_closed)?.gone()
                requireView().findViewById<Button>(R.id.retry)?.visible()
            }
        }

    }

    /**
     * Draws the team panel for the four team states and then fills it through setupTeam. The
     * join_team label set here is what setupTeam's click handler reads to decide between join,
     * leave and edit. Changing these strings changes the button's action.
     */
    private fun teamState() {
        if (view == null) return

        when (state) {

            State.HAS_TEAM -> {

                requireView().findViewById<CircularProgressView>(R.id.progress_view).gone()
                requireView().findViewById<RelativeLayout>(R.id.registration_container)?.gone()
                requireView().findViewById<LinearLayout>(R.id.team_container)?.visible()
                requireView().findViewById<ImageView>(R.id.share).visible()
                requireView().findViewById<Button>(R.id.cancel_team).gone()
                // Any label other than "Join Team" or "Edit Team" makes the button leave the team.
                requireView().findViewById<Button>(R.id.join_team).text = "Leave Team"
                requireView().findViewById<Button>(R.id.join_team).visible()

                setupTeam()
            }

            State.LEADER_TEAM -> {

                requireView().findViewById<CircularProgressView>(R.id.progress_view).gone()
                requireView().findViewById<RelativeLayout>(R.id.registration_container)?.gone()
                requireView().findViewById<LinearLayout>(R.id.team_container)?.visible()
                requireView().findViewById<ImageView>(R.id.share).visible()
                requireView().findViewById<Button>(R.id.cancel_team).gone()
                requireView().findViewById<Button>(R.id.join_team).text = "Edit Team"
                requireView().findViewById<Button>(R.id.join_team).visible()

                setupTeam()
            }

            State.JOIN_TEAM -> {


                requireView().findViewById<CircularProgressView>(R.id.progress_view).gone()
                requireView().findViewById<RelativeLayout>(R.id.registration_container)?.gone()
                // Sharing is hidden while the team is only offered for joining.
                requireView().findViewById<ImageView>(R.id.share).gone()

                requireView().findViewById<LinearLayout>(R.id.team_container)?.visible()
                requireView().findViewById<Button>(R.id.cancel_team).visible()
                requireView().findViewById<Button>(R.id.join_team).visible()
                requireView().findViewById<Button>(R.id.join_team).text = "Join Team"
                requireView().findViewById<Button>(R.id.cancel_team).text = "Join Another Team"

                setupTeam()
            }

            State.REGISTRATION_CLOSED_TEAM -> {

                requireView().findViewById<CircularProgressView>(R.id.progress_view).gone()
                requireView().findViewById<RelativeLayout>(R.id.registration_container)?.gone()
                // With registration closed, the team is shown without any button to join, leave or
                // edit it.
                requireView().findViewById<Button>(R.id.cancel_team).gone()
                requireView().findViewById<Button>(R.id.join_team).gone()

                requireView().findViewById<LinearLayout>(R.id.team_container)?.visible()
                requireView().findViewById<ImageView>(R.id.share).visible()

                setupTeam()
            }

        }
    }

    /**
     * Fills the team panel from `team` and does nothing if it is null. It also stores the team
     * code in prefs as the user's code, unless the team is only shown to be joined.
     */
    private fun setupTeam() {

        team?.apply {

            requireView().findViewById<TextView>(R.id.team_name).text = name
            requireView().findViewById<TextView>(R.id.project_description).text = projectDescription
            requireView().findViewById<TextView>(R.id.team_code).text = teamCode.toString()

            // In JOIN_TEAM the user is not yet a member, so the stored code is left alone.
            // joinTeam stores the code only once the server accepts.
            if (state != State.JOIN_TEAM) prefsManager.teamCode = teamCode

            // The members heading shows only when the list is not empty.
            if (teamMembers.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.members).visible()
            } else {
                requireView().findViewById<TextView>(R.id.members).gone()
            }

            // When registration is closed, no handler is set here, so the button keeps whatever
            // listener it already had.
            if (prefsManager.isRegistrationOpen) {
                requireView().findViewById<Button>(R.id.join_team).setOnClickListener {

                    val message: String
                    // 1 = join, 2 = leave, 3 = edit the team
                    val joinStatus: Int

                    // Reads the label that teamState set. For example, "Leave Team" matches
                    // neither test and gives status 2. Case is ignored.
                    if (requireView().findViewById<Button>(R.id.join_team).text.toString().equals("Join Team", true)) {

                        message = "Do you want to join $name?"
                        joinStatus = 1

                    } else if (requireView().findViewById<Button>(R.id.join_team).text.toString().equals("Edit Team", true)) {

                        message = ""
                        joinStatus = 3

                    } else {

                        message = "Do you want to leave $name?"
                        joinStatus = 2
                    }
                    // Join and leave ask for confirmation first. Edit goes straight to
                    // RegisterTeam with the team object.
                    if (joinStatus != 3)

                        context?.alert(message) {
                            positiveButton("YES") {

                                if (requireContext().isConnectedToInternet())
                                    // The team's id is sent to the server as the registration id.
                                    joinTeam(id, name, joinStatus)

                                else
                                    Toast.makeText(requireContext(), "Internet Connection Unavailable", Toast.LENGTH_SHORT)
                                            .show()
                            }

                            negativeButton("NO") {

                            }
                        }?.show()

                    else
                        context?.startActivity<RegisterTeam>("edit_team" to true, "team" to this, "hacklab_event_id" to hacklabEventId)
                }
            }

            requireView().findViewById<RecyclerView>(R.id.team_members).layoutManager = LinearLayoutManager(requireContext())
            // Members are listed read-only: the false flag and an empty click handler are passed
            // to the adapter.
            requireView().findViewById<RecyclerView>(R.id.team_members).adapter = TeamMemberAdapter(requireContext(), false, teamMembers, { _, _ -> })
        }

    }

    /**
     * Looks up a team by `teamCode`, which must already hold the typed code. It decides whether
     * the user leads it, belongs to it or may join it. Network failure, a parse error or an
     * unsuccessful reply all return to getCurrentState, which redraws from the stored code.
     */
    fun getTeam() {

        "https://api.example/hconnect/App/get_team_from_code.php".httpPost(listOf("team_code" to teamCode))
                .responseString { _, _, result ->

                    when (result) {
                        is Result.Failure -> {

                            e("error in uploading")
                            context?.let { Toast.makeText(it, "Couldn't load team", Toast.LENGTH_SHORT).show() }
                            // Falls back to the user's stored team, or to the registration panel,
                            // instead of leaving the spinner showing.
                            getCurrentState()
                        }
                        is Result.Success -> {

                            v(result.value)

                            val json = result.value.toJsonObject()

                            if (json.successful()) {

                                try {

                                    requireView().findViewById<CircularProgressView>(R.id.progress_view).gone()
                                    // If parsing or any view lookup in this block throws, the
                                    // catch returns to getCurrentState.
                                    team = JSONUtils.getTeam(json)
                                    // The order matters: the leader check wins first, then the
                                    // stored code being this code means the user is a member.
                                    // Otherwise the team can only be joined.
                                    state = if (team?.idOfLeader.wrapCast() == prefsManager.id)
                                        // For example, with code 4521 typed and 4521 stored, a
                                        // user who is not the leader gets HAS_TEAM. With 0 stored,
                                        // they get JOIN_TEAM.
                                        State.LEADER_TEAM
                                    else
                                        if (prefsManager.teamCode == teamCode)
                                            State.HAS_TEAM
                                        else
                                            State.JOIN_TEAM

                                    // stateVisibility has no branch for the team states, so
                                    // teamState does the drawing.
                                    stateVisibility()
                                    teamState()

                                } catch (e: Exception) {

                                    getCurrentState()
                                }

                            } else {
                                // The panel is restored first, then the server's message is shown,
                                // or "No Team with this code" when it has none.
                                getCurrentState()
                                json.string("message")?.let { v(it) }
                                context?.let {

                                    Toast.makeText(it, json.string("message").wrapCastDefault("No Team with this code"), Toast.LENGTH_SHORT).show()
                                }
                            }

                        }
                    }
                }
    }

    /**
     * Asks the server which team this user has in this event. It is called from onResume via
     * checkAvailability and from getCurrentState when a code is stored.
     */
    private fun getUserTeam() {

        // The user id from prefs and the event id are the only inputs. The stored code is not
        // sent.
        val body = listOf("user_id" to prefsManager.id, "hacklab_event_id" to hacklabEventId)

        "https://api.example/hconnect/App/get_user_team.php".httpPost(body)
                .responseString { request, response, result ->

                    when (result) {

                        is Result.Failure -> {

                            e("error finding user team")
                            context?.let { Toast.makeText(it, "finding user team", Toast.LENGTH_SHORT).show() }
                            // The retry button asks again; asking at once would repeat without end.
                            state = State.ERROR
                            stateVisibility()

                        }
                        is Result.Success -> {

                            v(result.value)

                            val json = result.value.toJsonObject()
                            if (json.successful()) {

                                try {

                                    requireView().findViewById<CircularProgressView>(R.id.progress_view).gone()
                                    team = JSONUtils.getTeam(json)
                                    // This is the user's own team: the leader's panel or the
                                    // member's, whatever code is stored.
                                    state = if (team?.idOfLeader.wrapCast() == prefsManager.id)
                                        State.LEADER_TEAM
                                    else
                                        State.HAS_TEAM
                                    stateVisibility()
                                    teamState()

                                } catch (e: Exception) {

                                    // A reply that is successful but unreadable falls back to the
                                    // stored code. With a nonzero code and a connection, that asks
                                    // this method again.
                                    getCurrentState()

                                }

                            } else {
                                // An unsuccessful reply is taken to mean no team. The registration
                                // panel shows whether or not registration is open.
                                state = State.NO_TEAM
                                stateVisibility()
                            }

                        }
                    }

                }

    }

    /**
     * Runs first on each resume. Only a successful reply goes on to fetch the user's team. An
     * unsuccessful one shows the closed notice, and a network failure falls back to
     * getCurrentState.
     */
    private fun checkAvailability() {

        "https://api.example/hconnect/App/check_availability.php".httpPost(listOf("hacklab_event_id" to hacklabEventId))
                .responseString { request, response, result ->

                    when (result) {
                        is Result.Failure -> {

                            e("error checking availability")
                            context?.let { Toast.makeText(it, "checking availability", Toast.LENGTH_SHORT).show() }
                            getCurrentState()
                        }
                        is Result.Success -> {

                            v(result.value)

                            val json = result.value.toJsonObject()

                            // Availability gates the team lookup: the user's team is fetched only
                            // while the event is open.
                            if (json.successful()) {
                                getUserTeam()
                            } else {
                                state = State.REGISTRATION_CLOSED
                                stateVisibility()

                            }

                        }

                    }

                }
    }

    /**
     * Sends a join (status 1) or leave (status 2) for the given team and, on success, updates
     * prefs, push topics, the member list and the panel. The status is sent to the server as
     * given. Only 1 is treated as a join here, and any other value follows the leave path.
     */
    fun joinTeam(registrationId: Int, teamName: String?, status: Int) {

        val message = if (status == 1)
            "Joining $teamName..."
        else
            "Leaving $teamName..."

        // Stays null when detached, and every later use goes through ?.
        dialog = context?.indeterminateProgressDialog(message)

        if (!dialog?.isShowing.wrapCast())
            dialog?.show()

        // The user id is sent as the member id, and the server receives the status number itself.
        val body = listOf("member_id" to prefsManager.id, "registration_id" to registrationId,
                "hacklab_event_id" to hacklabEventId, "status" to status)

        // Built before the request so that the failure, catch and unsuccessful paths all show the
        // same text.
        val errorMessage = if (status == 1) "Couldn't join $teamName. Please try again" else "Couldn't leave $teamName. Please try again"

        "https://api.example/hconnect/App/respond_to_invite.php".httpPost(body)
                .responseString { _, _, result ->

                    when (result) {

                        is Result.Failure -> {

                            e("error in joining team")
                            dialog?.dismiss()
                            context?.let { Toast.makeText(it, errorMessage, Toast.LENGTH_SHORT).show() }
                            getCurrentState()
                        }
                        is Result.Success -> {

                            val json = result.value.toJsonObject()

                            if (json.successful()) {

                                try {

                                    dialog?.dismiss()

                                    if (status == 1) {

                                        // Stored before the push below, which reads the code back
                                        // from prefs.
                                        prefsManager.teamCode = teamCode
                                        context?.let { Toast.makeText(it, "You successfully joined $teamName", Toast.LENGTH_SHORT).show() }

                                        // Subscribes to a topic named by the team code in decimal,
                                        // for example "4521", to match the topic that the push
                                        // below targets.
                                        subscribeTo(teamCode.toString())


                                        PushUtils.sendTeamPhpPush("${prefsManager.name} has joined ${team?.name}",
                                                "Your team has a new member",
                                                prefsManager.pic, prefsManager.teamCode.toString())

                                        val user = prefsManager
                                        // team!! throws if the team was cleared. The catch then
                                        // dismisses, shows the error and redraws from prefs. A
                                        // gender of 1 becomes "Male", and every other value, 0
                                        // included, becomes "Female".
                                        team!!.teamMembers.add(TeamMember(user.id, user.name, user.pic,
                                                if (user.gender == 1) {
                                                    "Male"
                                                } else
                                                    "Female"))

                                        // The adapter holds the same list that was just added to,
                                        // so a refresh is enough to show the new member.
                                        requireView().findViewById<RecyclerView>(R.id.team_members).adapter?.notifyDataSetChanged()
                                        state = State.HAS_TEAM

                                    } else {

                                        // Both the stored code and the field are zeroed here, so
                                        // leftTeamCode keeps the old code for the unsubscribe and
                                        // the push that follow.
                                        prefsManager.teamCode = 0
                                        val leftTeamCode = teamCode
                                        teamCode = 0
                                        state = State.NO_TEAM
                                        context?.let { Toast.makeText(it, "You successfully left $teamName", Toast.LENGTH_SHORT).show() }

                                        unsubscribeFrom(leftTeamCode.toString())

                                        PushUtils.sendTeamPhpPush("${prefsManager.name} has left ${team?.name}",
                                                "Your team has lost a member",
                                                prefsManager.pic, leftTeamCode.toString())
                                        // Cleared last, because the push text above still reads
                                        // the team name.
                                        team = null


                                    }

                                    // For HAS_TEAM only teamState draws, and for NO_TEAM only
                                    // stateVisibility does. Calling both covers either outcome.
                                    stateVisibility()
                                    teamState()

                                } catch (e: Exception) {

                                    dialog?.dismiss()
                                    context?.let { Toast.makeText(it, errorMessage, Toast.LENGTH_SHORT).show() }
                                    getCurrentState()
                                }


                            } else {
                                dialog?.dismiss()
                                // The server's message is shown when present, and otherwise the
                                // join or leave error text.
                                context?.let { Toast.makeText(it, json.string("message").wrapCastDefault(errorMessage), Toast.LENGTH_SHORT).show() }
                                getCurrentState()
                            }

                        }

                    }
                }

    }

    /**
     * Runs on every return to the screen, including after RegisterTeam closes, so a team just
     * created or edited is fetched again. prefsManager is set in onViewCreated, which runs before
     * this.
     */
    override fun onResume() {
        super.onResume()

        teamCode = prefsManager.teamCode
        // The chain continues in checkAvailability, then getUserTeam.
        checkAvailability()

    }

    companion object {

        private const val ARG_HACKLAB_EVENT_ID = "event_id"
        private const val ARG_HACKLAB_EVENT_NAME = "event_name"

        /**
         * Passes the event id and name through the arguments bundle, which onCreate reads back.
         */
        fun newInstance(hacklabEventId: Int, name: String): HacklabRegistrationFragment =
                HacklabRegistrationFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_HACKLAB_EVENT_ID, hacklabEventId)
                        putString(ARG_HACKLAB_EVENT_NAME, name)
                    }
                }
    }

}
