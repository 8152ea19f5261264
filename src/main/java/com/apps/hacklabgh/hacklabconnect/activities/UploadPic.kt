package com.apps.hacklabgh.hacklabconnect.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.ImageUtils
import com.apps.hacklabgh.hacklabconnect.utils.JSONUtils
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.successful
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity

/**
 * The step after sign-up or log-in for a user with no picture yet. The user picks a picture, and
 * only once it is uploaded is the user logged in and sent to Home; leaving this screen any other
 * way keeps isLoggedIn false, so the next launch asks again.
 */
class UploadPic : AppCompatActivity() {

    private lateinit var prefsManager: PrefsManager
    /**
     * Created in onCreate, before any listener can read it; null only before then.
     */
    private var imageUtils: ImageUtils? = null
    /**
     * Null until a picture has been read; the upload button checks it before anything else.
     */
    private var bitmap: Bitmap? = null
    /**
     * Kept so onDestroy can dismiss a dialog that is still showing.
     */
    private var dialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_pic)
        prefsManager = PrefsManager(this)
        imageUtils = ImageUtils(this)
        initListeners()
    }

    private fun initListeners() {
        // The gallery is opened with ACTION_GET_CONTENT, which needs no storage permission.
        findViewById<Button>(R.id.choose_picture)?.setOnClickListener { imageUtils?.image }
        findViewById<CircleImageView>(R.id.profile_pic)?.setOnClickListener { imageUtils?.image }

        // Checks run in order and stop at the first failure: a picture first, then a connection.
        findViewById<Button>(R.id.upload_picture)?.setOnClickListener {
            when {
                bitmap == null ->
                    Toast.makeText(this, "Choose a picture first", Toast.LENGTH_SHORT).show()
                !isConnectedToInternet() ->
                    Toast.makeText(this, "Internet Connection Unavailable", Toast.LENGTH_SHORT).show()
                else -> upload()
            }
        }
    }

    /**
     * Like CreatePost: a result with no Uri is read as a Bitmap from the "data" extra (a camera
     * capture), one with a Uri is decoded as a gallery pick. A picture that can't be read leaves
     * any earlier choice in place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are left to super; only the two picker codes set the picture.
        if (requestCode != ImageUtils.GALLERY_INTENT_CALLED && requestCode != ImageUtils.CAPTURE_CALLED)
            return
        // A cancelled pick or capture changes nothing, so an earlier choice stays.
        if (resultCode != Activity.RESULT_OK)
            return

        // picked is null when neither path gives a Bitmap or reading throws.
        val picked = try {
            val uri = data?.data
            if (uri == null) data?.extras?.get("data") as? Bitmap
            else imageUtils?.getURIBitmap(uri)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }

        if (picked != null) {
            bitmap = picked
            findViewById<CircleImageView>(R.id.profile_pic)?.setImageBitmap(picked)
        } else {
            Toast.makeText(this, "Couldn't load the picture, try another one", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the picture with the user's id. A successful reply carries the user's details, which
     * are stored (now with the picture) before the user is logged in.
     */
    private fun upload() {
        // The click handler already checks for a picture; this guard keeps upload() from running
        // without one if it is called another way.
        val picture = bitmap ?: return
        // Not cancelable, so Back can't hide the dialog and the user can't start a second upload
        // while this one runs.
        dialog = indeterminateProgressDialog(message = "Uploading picture...").apply {
            setCancelable(false)
            show()
        }

        "https://api.example/hconnect/App/upload_pic.php".httpPost(listOf(
            "image" to imageUtils!!.getStringImage(picture),
            "id" to prefsManager.id
        )).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    e("upload profile pic ${result.error}")
                    // Dismissed on both paths before any toast, so the screen is usable again for
                    // a retry.
                    dialog?.dismiss()
                    Toast.makeText(this, "Upload unsuccessful", Toast.LENGTH_SHORT).show()
                }
                is Result.Success -> {
                    v("upload profile pic ${result.value}")
                    // An unparsable reply, or details that can't be stored, count as a failed
                    // upload and leave the user here to try again.
                    val done = try {
                        val json = result.value.toJsonObject()
                        if (json.successful()) {
                            JSONUtils.getUserDetails(json, this)
                            true
                        } else false
                    } catch (ex: Exception) {
                        false
                    }
                    dialog?.dismiss()
                    if (done) {
                        // Set only after the details are stored, so a failed store never leaves a
                        // logged-in user without them.
                        prefsManager.isLoggedIn = true
                        startActivity<Home>()
                        // Finished so Back from Home does not return to this step.
                        finish()
                    } else {
                        Toast.makeText(this, "Upload unsuccessful", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * The dialog is dismissed before the window goes, so a reply arriving late does not leave it
     * attached to a finished activity.
     */
    override fun onDestroy() {
        dialog?.dismiss()
        super.onDestroy()
    }
}
