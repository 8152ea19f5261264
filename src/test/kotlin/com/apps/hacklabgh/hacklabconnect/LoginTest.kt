package com.apps.hacklabgh.hacklabconnect

import android.content.Intent
import android.net.Uri
import android.view.View
import com.apps.hacklabgh.hacklabconnect.activities.Home
import com.apps.hacklabgh.hacklabconnect.activities.Login
import com.apps.hacklabgh.hacklabconnect.activities.UploadPic
import com.google.android.material.textfield.TextInputLayout
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun startShowsTheFormAndAStoredLogInGoesHome() {
        val login = launch<Login>()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.sign_in).visibility)
        assertEquals(null, nextStarted())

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
        waitUntil("the next screen") { nextStarted()?.also { next = it } != null }
        assertEquals(UploadPic::class.java.name, next!!.component!!.className)
        assertEquals(id, prefs.id)
        assertEquals(false, prefs.isLoggedIn)
    }
}
