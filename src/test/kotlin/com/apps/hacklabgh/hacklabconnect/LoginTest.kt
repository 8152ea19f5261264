/*
 * Tests the Login screen against the back end. A stored isLoggedIn flag skips the form and goes
 * straight to Home. A new user without a picture is sent to UploadPic with isLoggedIn still false.
 * A user with a picture and a team goes to Home, with the team code and the picture stored. The
 * form checks each field before any request is made, and each failure (wrong password, no network,
 * back end down) leaves the user on the form with the progress dialog closed. Replies arrive on
 * the main looper, so every wait goes through waitUntil.
 */
package com.apps.hacklabgh.hacklabconnect

import android.content.Intent
import android.net.Uri
import android.view.View
import com.apps.hacklabgh.hacklabconnect.activities.Home
import com.apps.hacklabgh.hacklabconnect.activities.Login
import com.apps.hacklabgh.hacklabconnect.activities.UploadPic
import com.google.android.material.textfield.TextInputLayout
import android.widget.EditText
import android.content.Context
import android.net.ConnectivityManager
import android.view.inputmethod.EditorInfo
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    @Test
    fun startShowsTheFormAndAStoredLogInGoesHome() {
        // With no stored log-in the form stays on screen and nothing is started.
        val login = launch<Login>()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.sign_in).visibility)
        assertEquals(null, nextStarted())

        // The flag alone is enough: a second launch goes straight to Home and finishes.
        prefs.isLoggedIn = true
        val again = launch<Login>()
        assertEquals(Home::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun logInStoresTheUserAndOpensUploadPicOrHome() {
        val id = newUser()
        val login = launch<Login>()
        login.findViewById<EditText>(R.id.email).setText("ama@hacklab.example")
        login.findViewById<EditText>(R.id.password).setText("secret1")
        login.findViewById<View>(R.id.sign_in).performClick()
        var next: Intent? = null
        // nextStarted removes the intent it returns, so the intent is kept in next as soon as it
        // appears instead of being read a second time.
        waitUntil("the next screen") { nextStarted()?.also { next = it } != null }
        assertEquals(UploadPic::class.java.name, next!!.component!!.className)
        assertEquals(id, prefs.id)
        // The user's id is stored, but isLoggedIn stays false when the next screen is UploadPic.
        assertEquals(false, prefs.isLoggedIn)
    }

    @Test
    fun logInChecksEveryFieldThenTheKeyboardActionOpensHomeForAUserWithAPicture() {
        val id = newUser(pic = "http://pics.example/ama.jpg")
        // The user registers as team leader for a hacklab that is open for registration. This
        // gives a team code, which log-in is expected to store in prefs.
        val hacklab = backEnd.hacklabs.first { it["registration_open"] == "1" }["id"]!!
        val code = call("register_for_hacklab", "id_of_team_leader" to id, "project_description" to "Farm data",
            "team_name" to "Ama's team", "hacklab_event_id" to hacklab).toJsonObject().int("team_code")!!
        val login = launch<Login>()
        val inputEmail = login.findViewById<TextInputLayout>(R.id.input_email)!!
        val inputPassword = login.findViewById<TextInputLayout>(R.id.input_password)!!
        // With both fields empty, each field gets its own error and no progress dialog appears,
        // which shows that no request was made.
        login.findViewById<View>(R.id.sign_in)!!.performClick()
        assertEquals("Invalid email address", inputEmail.error)
        assertEquals("Password can't be empty", inputPassword.error)
        assertNull("no log-in attempted", ShadowDialog.getLatestDialog())

        login.findViewById<EditText>(R.id.email)!!.setText("ama@hacklab.example")
        val password = login.findViewById<EditText>(R.id.password)!!
        password.setText("secret1")
        // The keyboard's done action on the password field submits the form as the button does,
        // and it clears both errors.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertNull(inputEmail.error)
        assertNull(inputPassword.error)
        var next: Intent? = null
        waitUntil("the next screen") { nextStarted()?.also { next = it } != null }
        assertEquals(Home::class.java.name, next!!.component!!.className)
        assertTrue(prefs.isLoggedIn)
        assertEquals(code, prefs.teamCode)
        assertEquals("http://pics.example/ama.jpg", prefs.pic)
        assertTrue(login.isFinishing)
    }

    @Test
    fun logInFailuresKeepTheUserOnTheForm() {
        newUser()
        val login = launch<Login>()
        login.findViewById<EditText>(R.id.email)!!.setText("ama@hacklab.example")
        login.findViewById<EditText>(R.id.password)!!.setText("wrong12")
        val signIn = login.findViewById<View>(R.id.sign_in)!!
        signIn.performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Invalid Login Credentials" }
        // The progress dialog shown for the request must be closed after the refusal, and no id
        // may be stored.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("", prefs.id)

        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network the check fails before any request is made, so the toast is there
        // at once with no wait.
        connectivity.setActiveNetworkInfo(null)
        signIn.performClick()
        assertEquals("Internet Connection Unavailable", ShadowToast.getTextOfLatestToast())
        // The saved network is restored so the next attempt gets as far as the request.
        connectivity.setActiveNetworkInfo(network)

        // With the back end stopped the request fails. The progress dialog closes, and the
        // activity neither moves on nor finishes.
        backEnd.stop()
        signIn.performClick()
        val progress = ShadowDialog.getLatestDialog()
        waitUntil("the progress dialog to close") { !progress.isShowing }
        assertNull(nextStarted())
        assertFalse(login.isFinishing)
    }

    @Test
    fun forgotPasswordOpensTheResetPageInTheBrowser() {
        // Forgot password opens the reset page as an ACTION_VIEW intent for the browser, not as a
        // screen of the app.
        launch<Login>().findViewById<View>(R.id.forgot_password)!!.performClick()
        val next = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(Uri.parse("http://connect.portal.example/user/auth/forgotten"), next.data)
    }
}
