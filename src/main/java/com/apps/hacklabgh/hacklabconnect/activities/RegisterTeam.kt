/*
 * Creates a new hackathon team or edits an existing one, depending on the intent extras read in
 * onCreate. In edit mode it fills the name and description fields from the passed Team and lists
 * the other members in a RecyclerView, whose adapter calls back into removeTeamMember. The submit
 * button requires both fields to be non-blank and asks for confirmation. After that, if a
 * connection is available, it posts the form to the create or update endpoint, choosing between
 * them by the button's label. The shared dialog field holds whichever progress dialog was last
 * created, so each response callback can dismiss it. Successful saves set the prefs reload flag
 * and close the screen.
 */
package com.apps.hacklabgh.hacklabconnect.activities

import android.app.ProgressDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.adapters.TeamMemberAdapter
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.PushUtils
import com.apps.hacklabgh.hacklabconnect.utils.Team
import com.apps.hacklabgh.hacklabconnect.utils.TeamMember
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.successful
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.apps.hacklabgh.hacklabconnect.utils.value
import com.apps.hacklabgh.hacklabconnect.utils.visible
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import com.apps.hacklabgh.hacklabconnect.utils.wrapCastDefault
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog

class RegisterTeam : AppCompatActivity() {
    private lateinit var prefsManager: PrefsManager
    /**
     * Replaced by each of the three request methods before posting and dismissed from their
     * response callbacks, so only the most recent progress dialog is reachable through it.
     */
    var dialog: ProgressDialog? = null
    /**
     * Drives only the layout setup in onCreate; the submit path decides between create and update
     * by reading the button text instead.
     */
    private var isEdit = false
    /**
     * Set only in edit mode; updateTeam and removeTeamMember dereference it with !!, so they must
     * only be reached when the screen was opened with a "team" extra.
     */
    private var team: Team? = null
    /**
     * Sent unchanged with every request made from this screen.
     */
    private var hacklabEventId = 0
    private var teamMemberAdapter: TeamMemberAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_team)
        prefsManager = PrefsManager(this)
        val extras = intent.extras
        // wrapCast turns the nullable lookup, which is null when there are no extras at all, into
        // the plain Boolean the field needs.
        isEdit = extras?.getBoolean("edit_team").wrapCast()
        hacklabEventId =
            extras?.getInt("hacklab_event_id").wrapCast()
        if (isEdit) {
            val members = findViewById<RecyclerView>(R.id.members)
            // The member list is only made visible on this path, so a new-team screen never shows
            // it.
            members.visible()
            team =
                extras!!.getParcelable("team")
            // This label doubles as the mode flag: the click handler compares it against "Update
            // Team". Changing the text here means changing that comparison too.
            findViewById<Button>(R.id.register_team).text = "Update Team"
            val teamName =
                findViewById<TextInputEditText>(R.id.team_name)
            teamName.setText(team?.name)
            val pDesc =
                findViewById<TextInputEditText>(R.id.project_description)
            pDesc.setText(team?.projectDescription)
            // remove() matches by TeamMember equality against an entry rebuilt from the stored
            // profile, with gender mapped through getGender. It therefore drops the current user
            // only if every compared field agrees, and removes nothing otherwise.
            val teamMemberList =
                team!!.teamMembers
            // The current user is not listed among the members shown
            teamMemberList.remove(
                TeamMember(
                    prefsManager.id,
                    prefsManager.name,
                    prefsManager.pic,
                    getGender(prefsManager.gender)
                )
            )
            // True when the stored user id equals the team's leader id; it is passed to the
            // adapter below.
            val isTeamLeader =
                prefsManager.id == team!!.idOfLeader
            members.layoutManager = LinearLayoutManager(this)
            // The adapter's callback passes the tapped member and its row position;
            // removeTeamMember confirms with the user before sending any request.
            teamMemberAdapter = TeamMemberAdapter(
                this,
                isTeamLeader,
                teamMemberList
            ) { teamMember: TeamMember, position: Int -> removeTeamMember(teamMember, position) }
            members.adapter = teamMemberAdapter
        }
        // Runs in both modes, after the edit-only setup above.
        setupActionBar()
        initListeners()
    }

    private fun setupActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Enabling home-as-up makes the toolbar arrow arrive as android.R.id.home in
        // onOptionsItemSelected.
        if (supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (supportActionBar != null) supportActionBar!!.title = "Hacklab Registration"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar arrow behaves exactly like the system back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initListeners() {
        val descEt =
            findViewById<TextInputEditText>(R.id.project_description)
        // The check runs only when focus leaves the field. It uses isEmpty while isValid uses
        // isBlank, so a description of only spaces clears the error here but still blocks
        // submission.
        descEt.onFocusChangeListener =
            View.OnFocusChangeListener { _: View?, hasFocus: Boolean ->
                if (!hasFocus) {
                    if (findViewById<TextInputEditText>(R.id.project_description)
                            .value().isEmpty()
                    ) {
                        findViewById<TextInputLayout>(R.id.project_description_input).error = "Project Description can't be empty"
                    } else {
                        findViewById<TextInputLayout>(R.id.project_description_input).error = null
                    }
                }
            }
        val teamET =
            findViewById<TextInputEditText>(R.id.team_name)
        // Same focus-loss check as the description field, writing its error to the team name
        // layout.
        teamET.onFocusChangeListener = View.OnFocusChangeListener { _: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.team_name).value().isEmpty()) {
                    findViewById<TextInputLayout>(R.id.team_name_input).error = "Team name can't be empty"
                } else {
                    findViewById<TextInputLayout>(R.id.team_name_input).error = null
                }
            }
        }

        // If isValid is false, the click does nothing and shows no message; errors appear only
        // through the focus listeners.
        findViewById<View>(R.id.register_team).setOnClickListener { _: View? ->

            if (isValid) {
                val register = findViewById<Button>(R.id.register_team)
                // Compared case-insensitively. In edit mode the label was set to "Update Team" in
                // onCreate, so this is true; otherwise the layout's own label decides.
                val update = register.text.toString().equals("Update Team", ignoreCase = true)
                val message = if (update) {
                    "Are you sure you want to update team details?"
                } else {
                    "Are you sure you want to create this team?"
                }
                alert(message) {
                    positiveButton("YES") {
                        if (update) {
                            // Connectivity is checked only after the user taps YES. Without it, a
                            // toast is shown and no request or progress dialog is created.
                            if (isConnectedToInternet()) updateTeam() else Toast.makeText(
                                this@RegisterTeam,
                                "Internet Connection Unavailable",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            if (isConnectedToInternet()) {
                                registerTeam()
                            } else {
                                Toast.makeText(
                                    this@RegisterTeam,
                                    "Internet Connection Unavailable",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    }
                    // NO does nothing beyond closing the alert.
                    negativeButton("NO") {}
                }.show()
            }
        }
    }

    /**
     * False if either field is empty or whitespace only; for example, a team name of "   " fails
     * even when the description is filled.
     */
    val isValid: Boolean
        get() = !(findViewById<TextInputEditText>(R.id.project_description).value()
            .isBlank()
                || findViewById<TextInputEditText>(R.id.team_name).value()
            .isBlank())

    /**
     * The stored user id is sent as the team leader, so whoever creates the team becomes its
     * leader.
     */
    fun registerTeam() {
        dialog = indeterminateProgressDialog("Creating team...")
        dialog?.show()
        "https://api.example/hconnect/App/register_for_hacklab.php".httpPost(
            listOf(
                "id_of_team_leader" to prefsManager.id,
                "project_description" to findViewById<TextInputEditText>(R.id.project_description)
                    .value(),
                "team_name" to findViewById<TextInputEditText>(R.id.team_name).value(),
                "hacklab_event_id" to hacklabEventId
            )
        ).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    // A transport or HTTP failure shows a toast and dismisses the dialog; the
                    // screen stays open with its input intact, so the user can retry.
                    e("error in uploading")
                    Toast.makeText(this, "Couldn't register for Team", Toast.LENGTH_SHORT).show()
                    dialog?.dismiss()
                }
                is Result.Success -> {
                    v(result.value)
                    val jsonObject = result.value.toJsonObject()
                    if (jsonObject.successful()) {
                        try {
                            // Sets a prefs flag saying registration data needs reloading before
                            // this screen closes.
                            prefsManager.reloadRegistration = true
                            // The team code from the response is stored in prefs; updateTeam and
                            // removeTeamMember later pass it, as a string, to the team push.
                            prefsManager.teamCode =
                                jsonObject.int(
                                    "team_code"
                                ).wrapCast()
                            Toast.makeText(this, "Team Registered", Toast.LENGTH_SHORT).show()
                            finish()
                        } catch (e: Exception) {
                            // Any exception while reading or storing the team code lands here,
                            // leaving the screen open after the toast.
                            Toast.makeText(
                                this,
                                "Couldn't Login. Please try again",
                                Toast.LENGTH_SHORT
                            ).show()
                            dialog?.dismiss()
                        }
                    } else {
                        // Shows the server's "message" when present, otherwise a fixed fallback
                        // text.
                        Toast.makeText(
                            this,
                            jsonObject.string("message")
                                .wrapCastDefault("Couldn't Register Team"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Runs after every success-path branch, including after finish(), so the
                    // dialog never outlives the response.
                    dialog?.dismiss()
                }
            }
        }
    }

    /**
     * Unlike registerTeam, this identifies the team by team!!.id and does not send a leader id.
     */
    fun updateTeam() {
        dialog = indeterminateProgressDialog("Updating Team...")
        dialog?.show()
        "https://api.example/hconnect/App/update_team.php".httpPost(
            listOf(
                "id" to team!!.id,
                "project_description" to findViewById<TextInputEditText>(R.id.project_description).value(),
                "hacklab_event_id" to hacklabEventId,
                "team_name" to findViewById<TextInputEditText>(R.id.team_name).value()
            )
        ).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    e("error in uploading")
                    Toast.makeText(this, "Couldn't update Team", Toast.LENGTH_SHORT).show()
                    dialog?.dismiss()
                }
                is Result.Success -> {
                    v(result.value)
                    val resultObject = result.value.toJsonObject()
                    if (resultObject.successful()) {
                        try {
                            // Same reload flag as registration, so screens that read it treat
                            // updates and new teams alike.
                            prefsManager.reloadRegistration = true
                            Toast.makeText(this, "Team Updated", Toast.LENGTH_SHORT).show()
                            // Notifies the team, identified by the stored team code, using the
                            // current user's name and picture.
                            PushUtils.sendTeamPhpPush(
                                prefsManager.name + " has updated your team details",
                                "Your team has been updated",
                                prefsManager.pic,
                                prefsManager.teamCode.toString()
                            )
                            finish()
                        } catch (e: Exception) {
                            Toast.makeText(this, "Couldn't update Team", Toast.LENGTH_SHORT).show()
                            dialog?.dismiss()
                        }
                    } else {
                        // Unlike registration, the server's message is not shown here; the text is
                        // always the same.
                        Toast.makeText(this, "Couldn't update Team", Toast.LENGTH_SHORT).show()
                    }
                    dialog?.dismiss()
                }
            }
        }
    }

    /**
     * Invoked from the adapter's row callback, only in edit mode, with the member and the position
     * it had when tapped.
     */
    private fun removeTeamMember(
        teamMember: TeamMember,
        position: Int
    ){
        alert("Do you want to remove ${teamMember.name}?") {
            positiveButton("YES") {
                // The new dialog replaces whatever the field held before.
                dialog = indeterminateProgressDialog("Removing ${teamMember.name}...")
                // wrapCast makes the nullable isShowing a Boolean, so show() is called unless the
                // new dialog already reports itself as showing.
                if (!dialog?.isShowing.wrapCast()) {
                    dialog?.show()
                }
                "https://api.example/hconnect/App/respond_to_invite.php".httpPost(
                    listOf(
                        "member_id" to teamMember.id,
                        "registration_id" to team!!.id,
                        "hacklab_event_id" to hacklabEventId,
                        "status" to 2
                    )
                ).responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            e("error in uploading")
                            dialog?.dismiss()
                            Toast.makeText(this@RegisterTeam, "Couldn't remove member", Toast.LENGTH_SHORT)
                                .show()
                        }
                        is Result.Success -> {
                            val resultObject = result.value.toJsonObject()
                            if (resultObject.successful()) {
                                try {
                                    dialog?.dismiss()
                                    Toast.makeText(
                                        this@RegisterTeam,
                                        "You've removed " + teamMember.name,
                                        Toast.LENGTH_SHORT
                                    ).show()

                                    // Removes the row at the position captured when it was tapped,
                                    // only after the server reports success.
                                    teamMemberAdapter?.remove(position)

                                    // Tells the remaining team who removed whom, sent to the
                                    // stored team code.
                                    PushUtils.sendTeamPhpPush(
                                        prefsManager.name + " has removed " + teamMember.name + " from your team",
                                        "You have lost a team member",
                                        prefsManager.pic, prefsManager.teamCode.toString()
                                    )
                                } catch (e: Exception) {
                                    dialog?.dismiss()
                                    Toast.makeText(
                                        this@RegisterTeam,
                                        "Couldn't remove member",
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            } else {
                                dialog?.dismiss()
                                Toast.makeText(
                                    this@RegisterTeam,
                                    "Couldn't remove member",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    }
                }
            }
            // This lambda parameter shadows the dialog field; it closes the alert itself, not any
            // progress dialog.
            negativeButton("NO") { dialog -> dialog.dismiss() }
        }.show()
    }

    /**
     * 1 maps to "Male" and every other value, including 0, maps to "Female". The result is used
     * only to rebuild the current user's TeamMember for removal in onCreate.
     */
    private fun getGender(gender: Int) =
        if (gender == 1) "Male" else "Female"
}
