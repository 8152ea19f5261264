/*
 * Drives Login, Signup and UploadPic under Robolectric against the backEnd, prefs and app fixtures
 * inherited from AppTest. The tests cover the path from Login's register button through the
 * sign-up form to the picture upload that logs the user in and opens Home. Snackbar errors are
 * read by walking the window's view tree, while the main looper is advanced by hand so that only
 * the snackbars raised by one tap are counted. Screens started in the background are awaited with
 * startedScreen.
 */
package com.apps.hacklabgh.hacklabconnect

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.apps.hacklabgh.hacklabconnect.activities.Home
import com.apps.hacklabgh.hacklabconnect.activities.Login
import com.apps.hacklabgh.hacklabconnect.activities.Signup
import com.apps.hacklabgh.hacklabconnect.activities.UploadPic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Jobs 2 (sign up) and 3 (upload a profile picture). */
class SignupTest : AppTest() {

    /**
     * Every call sets all five fields and resets any field not named to a valid default. The
     * confirm field follows password unless given, so each call leaves at most the named fields
     * invalid.
     */
    private fun Signup.fill(name: String = "Kofi Boateng", email: String = "kofi@hacklab.example",
                            phone: String = "233241234567", password: String = "secret1", confirm: String = password) {
        findViewById<EditText>(R.id.name)!!.setText(name)
        findViewById<EditText>(R.id.email)!!.setText(email)
        findViewById<EditText>(R.id.phone_number)!!.setText(phone)
        findViewById<EditText>(R.id.password)!!.setText(password)
        findViewById<EditText>(R.id.confirm_password)!!.setText(confirm)
    }

    /**
     * Walks the whole tree depth first from the decor view and gathers every view carrying the
     * material snackbar text id, including ones still on screen from earlier taps.
     */
    private fun Signup.snackbarTexts(): List<TextView> {
        val found = mutableListOf<TextView>()
        fun collect(v: View) {
            if (v.id == com.google.android.material.R.id.snackbar_text) found += v as TextView
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(window.decorView)
        return found
    }

    /**
     * Lets the last snackbar time out, taps sign up and returns the texts of the snackbars the tap
     * brought up. (SnackbarManager holds a waiting snackbar weakly, so one queued behind another
     * may be collected before it shows.)
     */
    private fun Signup.signUpSnackbars(): List<String> {
        // Advances the main looper past the display time of any earlier snackbar so it no longer
        // hides or queues the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val before = snackbarTexts()
        findViewById<View>(R.id.sign_up)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Removing the views seen before the tap leaves only the snackbars this tap raised.
        return (snackbarTexts() - before).map { it.text.toString() }
    }

    /**
     * Polls until a start is recorded, capturing the intent inside the condition because the
     * condition itself must return a Boolean.
     */
    private fun startedScreen(): Intent {
        var next: Intent? = null
        waitUntil("the next screen") { nextStarted()?.also { next = it } != null }
        return next!!
    }

    /**
     * Login's register button starts Signup and finishes Login. A valid form then creates the
     * user, stores the new id and opens UploadPic, but the user is not logged in until a picture
     * is uploaded.
     */
    @Test
    fun signUpFromLoginStoresTheIdAndOpensUploadPic() {
        val login = launch<Login>()
        login.findViewById<View>(R.id.register)!!.performClick()
        val toSignup = nextStarted()!!
        assertEquals(Signup::class.java.name, toSignup.component!!.className)
        assertTrue(login.isFinishing)

        val signup = Robolectric.buildActivity(Signup::class.java, toSignup).setup().get()
        // Spaces around the name are trimmed before it is sent, as the stored name shows.
        signup.fill(name = " Kofi Boateng ")
        // The switch is tapped once before sending, and the test then expects gender "2" on the
        // stored user.
        signup.findViewById<View>(R.id.sticky_switch)!!.performClick()
        signup.findViewById<View>(R.id.sign_up)!!.performClick()
        assertEquals(UploadPic::class.java.name, startedScreen().component!!.className)
        val user = backEnd.user("kofi@hacklab.example")!!
        assertEquals("Kofi Boateng", user["name"])
        assertEquals("secret1", user["password"])
        assertEquals("233241234567", user["phone_number"])
        assertEquals("2", user["gender"])
        assertEquals(user["id"], prefs.id)
        assertFalse(prefs.isLoggedIn)
        assertTrue(signup.isFinishing)
    }

    /**
     * Checks run in form order and each tap shows only the first failing check. Because fill
     * resets the other fields to valid values, each step fixes the earlier error and breaks one
     * new field. A five-character password fails even when confirm matches it.
     */
    @Test
    fun signUpChecksTheFieldsInOrderWithOneSnackbarATap() {
        val signup = launch<Signup>()
        assertEquals(listOf("Fullname cannot be empty"), signup.signUpSnackbars())
        signup.fill(email = "kofi@hacklab")
        assertEquals(listOf("Invalid Email Address"), signup.signUpSnackbars())
        signup.fill(phone = "02412345")
        assertEquals(listOf("Invalid Phone number"), signup.signUpSnackbars())
        signup.fill(password = "abc12")
        assertEquals(listOf("Password should be more than 5 characters"), signup.signUpSnackbars())
        signup.fill(confirm = "secret2")
        assertEquals(listOf("Passwords don't match"), signup.signUpSnackbars())
        // No failing tap may reach the back end or start another screen.
        assertEquals(emptyList<Any>(), backEnd.users)
        assertNull(nextStarted())
    }

    @Test
    fun signUpWithAnEmailAlreadyUsedStaysOnTheForm() {
        newUser(email = "kofi@hacklab.example")
        val signup = launch<Signup>()
        signup.fill()
        signup.findViewById<View>(R.id.sign_up)!!.performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Invalid Login Credentials" }
        assertEquals(1, backEnd.users.size)
        assertEquals("", prefs.id)
        assertNull(nextStarted())
        assertFalse(signup.isFinishing)
    }

    /**
     * The picker is a GET_CONTENT request for images. The test answers it with a real 64 by 48 PNG
     * written to the cache, then uploads it. Home should open, the back end should hold the image
     * under the name saved as the user's pic, and the prefs should hold that pic and the account's
     * email, with the user logged in.
     */
    @Test
    fun uploadPicSendsTheChosenPictureLogsInAndOpensHome() {
        val id = newUser()
        prefs.id = id
        val upload = launch<UploadPic>()
        upload.findViewById<View>(R.id.choose_picture)!!.performClick()
        val pick = nextStarted()!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        val file = File(app.cacheDir, "me.png")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file)
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        upload.findViewById<View>(R.id.upload_picture)!!.performClick()
        assertEquals(Home::class.java.name, startedScreen().component!!.className)
        val pic = backEnd.userById(id)!!["pic"]!!
        assertNotNull(backEnd.image(pic))
        assertEquals(pic, prefs.pic)
        assertEquals("ama@hacklab.example", prefs.email)
        assertTrue(prefs.isLoggedIn)
        assertTrue(upload.isFinishing)
    }

    @Test
    fun uploadPicNeedsAReadablePictureAndStaysWhenTheUploadIsRefused() {
        // This id was never created on the back end, so the final upload is refused.
        prefs.id = "999"
        val upload = launch<UploadPic>()
        val send = upload.findViewById<View>(R.id.upload_picture)!!
        send.performClick()
        assertEquals("Choose a picture first", ShadowToast.getTextOfLatestToast())

        // The profile picture view opens the same picker as the choose button.
        upload.findViewById<View>(R.id.profile_pic)!!.performClick()
        val pick = nextStarted()!!
        // The file at this Uri is never written, so loading it fails and no picture is kept, as
        // the next tap shows.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.png"))))
        assertEquals("Couldn't load the picture, try another one", ShadowToast.getTextOfLatestToast())
        send.performClick()
        assertEquals("Choose a picture first", ShadowToast.getTextOfLatestToast())

        val photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)
        // A result that carries a bitmap in the data extra instead of a Uri is accepted as the
        // picture.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("data", photo))
        send.performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Upload unsuccessful" }
        assertFalse(prefs.isLoggedIn)
        assertNull(nextStarted())
        // After the refusal the user stays logged out, no screen starts and no image is stored.
        assertEquals(0, backEnd.imageCount)
    }
}
