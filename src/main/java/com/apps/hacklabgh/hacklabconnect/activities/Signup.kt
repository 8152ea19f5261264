/*
 * Drives the sign-up screen. Inline checks set or clear error text on the input_ wrappers as the
 * user types or leaves a field. The sign-up button runs an ordered validation before anything is
 * sent. When the form passes and the device is online, register() posts the fields as form
 * parameters and handles the string reply in a callback. A successful reply subscribes to the
 * "hacklab" topic, stores the returned id in PrefsManager and replaces this screen with UploadPic.
 * The progress dialog is shared between register() and its callback so either outcome can dismiss
 * it.
 */
package com.apps.hacklabgh.hacklabconnect.activities

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.isValidEmail
import com.apps.hacklabgh.hacklabconnect.utils.onChange
import com.apps.hacklabgh.hacklabconnect.utils.setFont
import com.apps.hacklabgh.hacklabconnect.utils.subscribeTo
import com.apps.hacklabgh.hacklabconnect.utils.successful
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.apps.hacklabgh.hacklabconnect.utils.value
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result as FuelResult
import com.google.android.material.snackbar.Snackbar
import io.ghyeok.stickyswitch.widget.StickySwitch
import kotlinx.android.synthetic.main.activity_signup.*
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity

class Signup : AppCompatActivity() {

    /**
     * Set only when register() starts a request; it stays null until then, so every dismissal uses
     * a safe call.
     */
    private var dialog: ProgressDialog? = null
    private lateinit var prefsManager: PrefsManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        // Created before the listeners are attached, since a successful sign-up reply writes the
        // user id through it.
        prefsManager = PrefsManager(this)
        initViews()
        initListeners()
    }

    private fun initViews() {
        has_account.setFont()
        sign_up.setFont()
        name.setFont()
        password.setFont()
        confirm_password.setFont()

    }

    private fun initListeners() {
        // Runs when confirm_password loses focus; a mismatch is flagged only once a password has
        // been typed, otherwise any earlier error is cleared.
        val passwordCheck = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (password.value().isNotEmpty()) {
                    if (password.value() != confirm_password.value()) {
                        input_confirm.error = "Passwords doesn't match"
                        return@OnFocusChangeListener
                    }
                }
                input_confirm.error = null
            }
        }
        confirm_password.onFocusChangeListener = passwordCheck
        name.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (name.value().isEmpty()) {
                    input_name.error = "Name can't be empty"
                } else
                    input_name.error = null
            }
        }

        // Rechecks the match on every edit of the confirm field, so typing "abc" against the
        // password "abcd" shows the error until the last character matches.
        confirm_password.onChange {
            if (password.value() != confirm_password.value()) {
                input_confirm.error = "Passwords doesn't match"
            } else
                input_confirm.error = null
        }
        // The rule is more than five characters: a 5-character password keeps the error and a
        // 6-character one clears it, matching the length < 6 check in isValid().
        password.onChange {
            if (password.value().length > 5)
                input_password.error = null
            else
                input_password.error = "Password should be more than 5 characters"

        }

        // Unlike the other focus listeners this ignores hasFocus, so the length error is refreshed
        // both when the field gains focus and when it loses it.
        password.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->

            if (password.value().length > 5)
                input_password.error = null
            else
                input_password.error = "Password should be more than 5 characters"

        }

        // This inline check uses Android's EMAIL_ADDRESS pattern; the final check in isValid()
        // calls isValidEmail() instead.
        email.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email.value()).matches())
                    input_email.error = "Invalid email address"
                else
                    input_email.error = null

            }
        }

        // Finishing here means pressing back from Login does not return to the sign-up form.
        has_account.setOnClickListener {
            startActivity<Login>()
            finish()
        }
        // Validation runs before the connectivity check, so an invalid form shows its Snackbar
        // even when offline.
        sign_up.setOnClickListener {
            if (isValid()) {
                if (isConnectedToInternet())
                    register()
                else
                    Toast.makeText(this, "Internet Connection Unavailable", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Checks fields from top to bottom and stops at the first failure, showing a single Snackbar
     * for it; the inline errors set by the listeners are not consulted.
     */
    private fun isValid(): Boolean {
        if (name.value().isBlank()|| name.value().isEmpty()) {

            Snackbar.make(container, "Fullname cannot be empty", Snackbar.LENGTH_LONG).show()
            return false
        }
        if (email.value().isBlank()||email.value().isEmpty()) {
            Snackbar.make(container, "Email cannot be empty", Snackbar.LENGTH_LONG).show()
            return false
        }
        if(!email.value().isValidEmail()){
            Snackbar.make(container, "Invalid Email Address", Snackbar.LENGTH_LONG).show()
            return false
        }

        if (phone_number.value().isBlank()||phone_number.value().isEmpty()) {
            Snackbar.make(container, "Phone number cannot be empty", Snackbar.LENGTH_LONG).show()
            return false
        }

        // Accepts exactly 10 or 12 characters of any kind, so 11 characters fail and 12 pass.
        if (phone_number.value().length!=10&&phone_number.value().length!=12) {
            Snackbar.make(container, "Invalid Phone number", Snackbar.LENGTH_LONG).show()
            return false
        }

        if (password.value().isBlank()||password.value().isEmpty()) {
            Snackbar.make(container, "Password cannot be empty", Snackbar.LENGTH_LONG).show()
            return false
        }

        if (password.value().length < 6) {
            Snackbar.make(container, "Password should be more than 5 characters", Snackbar.LENGTH_LONG).show()
            return false
        }

        if (confirm_password.value().isBlank()||confirm_password.value().isEmpty()) {
            Snackbar.make(container, "Confirm Password cannot be empty", Snackbar.LENGTH_LONG).show()
            return false
        }

        // Needed even with the inline checks, because the user can press sign up without ever
        // leaving the confirm field.
        if (password.value() != confirm_password.value()) {
            Snackbar.make(container, "Passwords don't match", Snackbar.LENGTH_LONG).show()
            return false
        }


        return true
    }


    private fun register() {
        // The dialog is stored so the response callback can dismiss it whatever the outcome.
        dialog = indeterminateProgressDialog(message = "Creating account...").apply { show() }

        val url = "https://signup-api.example/hconnect/App/add_user.php"
        // value() already trims, so these are the values validated above; Login trims the password
        // the same way.
        val parameters = listOf(
            "email" to email.value().trim(),
            "name" to name.value().trim(),
            "password" to password.value().trim(),
            "phone_number" to phone_number.value().trim(),
            "profile_type" to "1",
            "pic" to "",
            // left side of the switch is sent as "1", right side as "2"
            "gender" to if (sticky_switch.direction == StickySwitch.Direction.LEFT) "1" else "2")
        // The reply is handled in this callback, and register() returns as soon as the request is
        // started.
        url.httpPost(parameters).responseString { _, _, result ->
            when(result) {
                is FuelResult.Failure -> {
                    // A failed request only dismisses the dialog; the user sees no message.
                    e("error in uploading")
                    dialog?.dismiss()
                }
                is FuelResult.Success -> {
                    v(result.value)
                    val jsonObject = result.value.toJsonObject()
                    // Whether the account counts as created depends on successful() applied to the
                    // parsed reply.
                    if(jsonObject.successful()) {
                        try {
                            subscribeTo("hacklab")
                            // The id is saved before UploadPic starts. If reading or casting it
                            // throws, the catch shows a retry message and the user stays on this
                            // screen.
                            prefsManager.id = jsonObject.string("id").wrapCast()
                            startActivity<UploadPic>()
                            finish()
                        } catch (e: Exception) {
                            Toast.makeText(this,"Couldn't Login. Please try again", Toast.LENGTH_SHORT).show()
                            dialog?.dismiss()
                        }
                    } else {
                        // A reply that is not successful leaves the user on the form to edit and
                        // try again.
                        Toast.makeText(this, "Invalid Login Credentials", Toast.LENGTH_SHORT).show()

                    }
                    // This also runs after the success path has started UploadPic, so the dialog
                    // is closed on every successful reply.
                    dialog?.dismiss()
                }
            }
        }
    }
}
