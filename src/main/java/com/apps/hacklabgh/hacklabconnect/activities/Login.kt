/*
 * Runs the sign-in screen: a user already marked as logged in is sent straight to Home, and anyone
 * else sees the form. Both the sign-in button and the password field's keyboard action go through
 * the same steps: check the fields, check for a network connection, then post the credentials to
 * the backend. On a successful reply the code stores the user's details, subscribes to push
 * topics, and opens either UploadPic or Home. PrefsManager holds the login flag, team code and
 * picture that these steps read and write, and the dialog field lets the request callback and
 * onDestroy close the same progress dialog.
 */
package com.apps.hacklabgh.hacklabconnect.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.fLog
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.isValidEmail
import com.apps.hacklabgh.hacklabconnect.utils.setFont
import com.apps.hacklabgh.hacklabconnect.utils.subscribeTo
import com.apps.hacklabgh.hacklabconnect.utils.successful
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.apps.hacklabgh.hacklabconnect.utils.value
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import com.apps.hacklabgh.hacklabconnect.utils.JSONUtils
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

@Suppress("DEPRECATION")
class Login : AppCompatActivity() {

    /**
     * Assigned only in setupAnonymousLogin, so it stays null on the normal sign-in path.
     */
    private var mAuth: FirebaseAuth? = null
    /**
     * Created first in onCreate, before anything reads it, so later uses through ?. see a real
     * instance.
     */
    private var prefsManager: PrefsManager? = null
    /**
     * Kept as a field so the response callback and onDestroy can both dismiss the dialog that
     * doLogin opened.
     */
    private var dialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefsManager = PrefsManager(this)
        // Returning users never inflate the layout; finish() drops Login from the back stack, so
        // pressing Back on Home does not return here.
        if (prefsManager?.isLoggedIn.wrapCast()) {
            startActivity<Home>()
            finish()
        } else {
            // The layout must be inflated before initViews and initListeners, because the
            // synthetic view properties they use resolve against it.
            setContentView(R.layout.activity_login)
            initViews()
            initListeners()
        }
    }

    private fun initViews() {
        forgot_password.setFont()
        val signIn = findViewById<Button>(R.id.sign_in)
        signIn.setFont()
        email.setFont()
        password.setFont()
        register.setFont()
    }

    private fun initListeners() {

        // Field checks run before the connectivity check, so input errors appear even when
        // offline.
        sign_in.setOnClickListener {
            if (isValid()) {
                if(!this.isConnectedToInternet()){
                    toast("Internet Connection Unavailable")
                } else {
                    doLogin()
                }
            }
        }

        // All three listener parameters are ignored, so any editor action triggers a login
        // attempt; returning false lets the default handling of the action continue.
        password.setOnEditorActionListener { _, _, _ ->
            if (isValid()) {
                if(!this.isConnectedToInternet()){
                    toast("Internet Connection Unavailable")
                } else {
                    doLogin()
                }
            }
            false
        }

        // Finishing means Signup replaces this screen instead of stacking on top of it.
        register.setOnClickListener {
            startActivity<Signup>()
            finish()
        }

        forgot_password.setOnClickListener {
            // Opens the password-reset page in whatever app handles ACTION_VIEW, usually a
            // browser.
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("http://connect.portal.example/user/auth/forgotten")
            })
        }

    }

    /**
     * Every check runs even after one fails, so each field shows its own message at once.
     */
    private fun isValid(): Boolean {
        var isValid = true

        if (email.value().isEmpty() || email.value().isBlank()) {
            input_email.error = "Email can't be empty"
            isValid = false
        } else {
            input_email.error = null
        }

        // This check writes to the same field as the emptiness check, so its result decides which
        // email message is left showing.
        if (!email.value().isValidEmail()) {
            input_email.error = "Invalid email address"
            isValid = false
        } else {
            input_email.error = null
        }

        if (password.value().isEmpty() || password.value().isBlank()) {
            input_password.error = "Password can't be empty"
            isValid = false
        } else {
            input_password.error = null
        }

        return isValid
    }

    private fun doLogin() {
        hideKeyboard()
        dialog = this.indeterminateProgressDialog("Logging In...")
        dialog?.show()
        val email = email.value()
        val password = password.value()
        "https://backend.example/hconnect/App/get_user.php".httpPost(
            listOf(
                "email" to email,
                "password" to password
            )
        )
            .responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    // On a transport failure only the dialog closes; no message reaches the user.
                    e("error in uploading")
                    dialog?.dismiss()
                }
                is Result.Success -> {
                    val data = result.value
                    v(data)
                    val resultObject = data.toJsonObject()
                    // The parsed JSON reply, not the HTTP status, decides between storing the user
                    // and the "Invalid Login Credentials" toast.
                    if (resultObject.successful()) {
                        try {
                            // Any exception here or in the topic subscriptions is caught below,
                            // which leaves the user on this screen with a retry toast.
                            JSONUtils.getUserDetails(resultObject, this)
                            prefsManager?.let {
                                it.hasSubscribedToPush = true
                                // Every user gets the shared "hacklab" topic; a team code of 0
                                // skips only the team's own topic.
                                if(it.teamCode != 0){
                                    subscribeTo(it.teamCode.toString())
                                }
                                subscribeTo("hacklab")
                            }
                            // On the UploadPic path this screen does not set isLoggedIn, so the
                            // flag is true only when a stored picture already exists.
                            if (prefsManager?.pic.wrapCast().isBlank()) {
                                startActivity<UploadPic>()
                            } else {
                                prefsManager?.isLoggedIn = true
                                startActivity<Home>()
                            }
                            finish()
                        } catch (e: Exception) {
                            toast("Couldn't Login. Please try again")
                            dialog?.dismiss()
                        }
                    } else {
                        toast("Invalid Login Credentials")
                    }
                    // Reached after both success and rejected credentials; after the catch block
                    // the dialog is dismissed a second time.
                    dialog?.dismiss()
                }
            }
        }
    }


    // Anonymous Firebase sign-in; not invoked from this screen.
    private fun setupAnonymousLogin() {
        mAuth = FirebaseAuth.getInstance()
        // Binding the listener to this activity ties its callback to the activity's lifecycle.
        mAuth?.signInAnonymously()?.addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                v("signInAnonymously:success")
                subscribeTo("hacklab")
                fLog("anonymous login success")
            } else {
                e("signInAnonymously:failure " + task.exception.toString())
                toast("Internet access unavailable")
            }
            dialog?.dismiss()
            // This check uses isEmpty, while doLogin uses isBlank, so a picture value of " " leads
            // to Home here but to UploadPic there.
            if (prefsManager?.pic?.wrapCast()!!.isEmpty()) {
                startActivity<UploadPic>()
            } else {
                startActivity<Home>()
            }
            finish()
        }
    }

    private fun hideKeyboard() {
        val view = currentFocus
        // Does nothing when no view has focus, because there is then no window token to pass.
        if (view != null) {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onDestroy() {
        // Dismissing here stops a dialog from outliving the activity while a request is still
        // pending.
        dialog?.dismiss()
        super.onDestroy()
    }
}
