/*
 * Lets the user compose a text, image or link post, send it to a server and hand the new post back
 * to the calling screen. The type field (1 text, 2 image, 3 link) is set by the toolbar buttons,
 * by the link preview callbacks and by the image result handlers. It then decides how the post is
 * validated, which endpoint and parameters addPost uses, and which post object goes into the
 * result. An image post takes two requests: uploadImage sends the bitmap, stores the returned name
 * in postPicture, and only then calls addPost. Storage permission is asked for before the camera
 * or gallery opens, and isGallery remembers which of the two to open once the grant arrives. One
 * progress dialog is shared by both requests; it is shown before sending and closed by the
 * response callbacks or by onDestroy.
 */
package com.apps.hacklabgh.hacklabconnect.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.ImagePost
import com.apps.hacklabgh.hacklabconnect.utils.ImageUtils
import com.apps.hacklabgh.hacklabconnect.utils.FileUtils
import com.apps.hacklabgh.hacklabconnect.utils.LinkPost
import com.apps.hacklabgh.hacklabconnect.utils.PermissionsUtils
import com.apps.hacklabgh.hacklabconnect.utils.TextPost
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.gone
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.isLink
import com.apps.hacklabgh.hacklabconnect.utils.logEvent
import com.apps.hacklabgh.hacklabconnect.utils.onChange
import com.apps.hacklabgh.hacklabconnect.utils.successful
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.apps.hacklabgh.hacklabconnect.utils.value
import com.apps.hacklabgh.hacklabconnect.utils.visible
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import com.apps.hacklabgh.hacklabconnect.views.richlink.MetaData
import com.apps.hacklabgh.hacklabconnect.views.richlink.ViewListener
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_create_post.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog

/**
 * @property type post-type (text=1, image=2 and link=3)
 */
class CreatePost : AppCompatActivity() {
    /**
     * Supplies the user's id, name and picture, which go into both the request parameters and the
     * post object built after sending. It also receives the timeline refresh flag, and it is
     * created in onCreate before any listener reads it.
     */
    private lateinit var prefsManager:PrefsManager
    /**
     * Created in onCreate. Its captureImage and image properties are read, without using the
     * value, just before a camera or gallery result is expected in onActivityResult. It also turns
     * a URI into a bitmap and a bitmap into the string that gets uploaded.
     */
    private var imageUtils:ImageUtils?=null
    /**
     * Holds the TextPost, ImagePost or LinkPost built after a successful send. It is cast back to
     * the class matching type when it is put into the result intent.
     */
    private var postData:Any?=null
    /**
     * True only after a picture has been loaded into pic. An image post needs it to pass isValid,
     * and clearImage or a failed image result resets it.
     */
    private var hasAddedPic = false
    /**
     * Tracks the link toggle, so a second tap on the link button hides the URL field and returns
     * to a text post.
     */
    private var hasAddedLink = false
    /**
     * The last picked or captured picture. uploadImage encodes it, so it must be set before a type
     * 2 post is sent.
     */
    private var bitmap:Bitmap? = null
    var imageUri: Uri? = null
    var dialog:ProgressDialog? = null
    /**
     * Post type: 1 text, 2 image, 3 link. Every post starts as text.
     */
    var type = 1
    /**
     * Request code for the storage permission request; onRequestPermissionsResult ignores answers
     * that carry any other code.
     */
    private val picPermission = 5
    /**
     * Set by the camera and gallery buttons, so a later permission grant opens the same source the
     * user tapped.
     */
    private var isGallery = true
    /**
     * Name of the uploaded image as returned by uploadImage. It is sent as image_url and stored in
     * the ImagePost, and it stays empty until an upload succeeds.
     */
    private var postPicture = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_post)
        // Must be created before initListeners and setupActionBar, because both read the stored
        // profile.
        prefsManager = PrefsManager(this)
        imageUtils = ImageUtils(this)
        initListeners()
        setupActionBar()
    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = prefsManager.name
    }

    private fun initListeners() {
        user_pic.displayImage(prefsManager.pic)

        // Toggles link mode. Turning it on removes any picture and shows the URL field and the
        // preview. Turning it off returns to a text post but leaves the typed URL in the hidden
        // field.
        link.setOnClickListener {
            if (!hasAddedLink){
                hasAddedLink = true
                clearImage()
                type = 3//change type to link
                link.setBackgroundResource(R.drawable.actions_toggle)
                camera.setBackgroundResource(android.R.color.transparent)
                gallery.setBackgroundResource(android.R.color.transparent)
                link_view.visible()
                url.visible()
                post_text.hint = "What's your link about?"
            } else{
                hasAddedLink = false
                type = 1
                link_view.gone()
                url.gone()
                link.setBackgroundResource(android.R.color.transparent)
                post_text.hint = "Share your thoughts"
            }
        }

        // Storage permissions are checked only on Marshmallow and above; older versions open the
        // camera at once. When a request is needed, the camera opens later from
        // onRequestPermissionsResult, as long as permission is granted.
        camera.setOnClickListener {
            isGallery = false
            clearLink()
            camera.setBackgroundResource(R.drawable.actions_toggle)
            gallery.setBackgroundResource(android.R.color.transparent)
            link.setBackgroundResource(android.R.color.transparent)
            if (PermissionsUtils.isMarshmallowAndAbove()){
               if (PermissionsUtils.isPermissionAllowed(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   && PermissionsUtils.isPermissionAllowed(this,android.Manifest.permission.READ_EXTERNAL_STORAGE)){
                   //Storage permission exists, go ahead
                   imageUtils?.captureImage
               } else {//Request storage permission
                   this.requestStoragePermission(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE))
               }
            }else{
                imageUtils?.captureImage
            }

        }

        // Same flow as the camera button, but for the gallery. isGallery is set first so that a
        // permission grant opens the gallery.
        gallery.setOnClickListener {
            isGallery = true
            clearLink()
            gallery.setBackgroundResource(R.drawable.actions_toggle)
            camera.setBackgroundResource(android.R.color.transparent)
            link.setBackgroundResource(android.R.color.transparent)
            if (PermissionsUtils.isMarshmallowAndAbove()){
                if (PermissionsUtils.isPermissionAllowed(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && PermissionsUtils.isPermissionAllowed(this,android.Manifest.permission.READ_EXTERNAL_STORAGE)){
                    //Permission exists, go ahead
                    imageUtils?.image
                } else {//Request storage permission
                    this.requestStoragePermission(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE))
                }
            }else{
                imageUtils?.image
            }
        }

        // Validates the post, asks for confirmation when the description is empty, checks
        // connectivity, shows the non-cancellable dialog, then sends. Image posts go through
        // uploadImage first; the other types call addPost directly. Example: type 3 with a valid
        // URL and no text shows the alert, and YES then calls addPost with the link endpoint.
        add_post.setOnClickListener {

            if (isValid()){//If the post is valid

                if(post_text.value().isEmpty()){//if no post text
                    alert("Send post without a description?") {
                        positiveButton("YES") {
                            if (isConnectedToInternet()){
                                dialog = indeterminateProgressDialog("Sending post...")
                                dialog?.setCancelable(false)
                                if (!dialog?.isShowing.wrapCast())dialog?.show()
                                if (type == 2)uploadImage() else addPost()
                            } else{
                                Toast.makeText(this@CreatePost, "No Internet Connection", Toast.LENGTH_SHORT).show()
                            }
                        }
                        negativeButton("NO") {  }
                    }.show()
                }else{
                    if (isConnectedToInternet()){
                        dialog = indeterminateProgressDialog("Sending post...")
                        dialog?.setCancelable(false)
                        if (!dialog?.isShowing.wrapCast())dialog?.show()

                        if (type == 2){//remember to also upload post
                            uploadImage()
                        }else{//text and links post
                            addPost()
                        }
                    } else{
                        Toast.makeText(this@CreatePost, "No Internet Connection", Toast.LENGTH_SHORT).show()
                    }
                }
            } else{
                // The message depends on type. For example, type 2 with no picture falls here
                // because hasAddedPic is false, and the image message is shown.
                when(type){
                    2 -> Toast.makeText(this@CreatePost, "Image is invalid try choosing another photo", Toast.LENGTH_SHORT).show()
                    3 -> Toast.makeText(this@CreatePost, "Invalid link", Toast.LENGTH_SHORT).show()
                    else -> Toast.makeText(this@CreatePost, "Post can't be empty", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // A long press on the preview asks whether to remove the picture. YES resets the post to
        // text and clears the highlight on all three buttons. Returning false leaves the long
        // press unconsumed.
        pic.setOnLongClickListener {
            alert("Remove picture?") {
                positiveButton("YES") {
                    imageUri = null
                    type = 1//text based post
                    camera.setBackgroundResource(android.R.color.transparent)
                    gallery.setBackgroundResource(android.R.color.transparent)
                    link.setBackgroundResource(android.R.color.transparent)
                    clearImage()
                    post_text.hint = "Share you thoughts"
                }
                negativeButton("NO") {  }
            }.show()
            false
        }

        // Every edit is re-checked. A preview is loaded only once the text passes isLink, and
        // loading it clears any image first. The type is set to 3 only if the preview succeeds. On
        // error the post falls back to text (type 1) and the preview is hidden. The views are
        // touched on the UI thread; the preview itself loads in the background.
        url.onChange {
            if (url.value().isLink()){
                clearImage()
                runOnUiThread {
                    link_view.visible()
                    link_view.setLink(url.value(), true, object : ViewListener {
                        override fun onSuccess(status: Boolean, metaData: MetaData) {
                            v("link success")
                            type = 3
                            post_text.hint = "What's your link about?"
                        }

                        override fun onError(e: Exception) {
                            v("link error")
                            link_view.gone()
                            type = 1
                            post_text.hint = "Share your thoughts"
                        }
                    })
                }
            }
        }
    }

    /**
     * Checks that the current type has what it needs: text needs non-empty post text, a link needs
     * a URL passing isLink, and an image needs hasAddedPic. Any other case, such as type 2 without
     * a picture, gives false. Link and image posts may have empty text, which add_post handles
     * with a confirmation.
     */
    fun isValid() = when{
        type == 1 -> post_text.value().isNotEmpty()//text post
        type == 3 -> url.value().isLink()//valid link
        type == 2 && hasAddedPic -> true //image is valid
        else -> false
    }

    /**
     * Hides the URL field and the preview and clears the link flag, but leaves type and the URL
     * text unchanged; a new picture then sets type to 2.
     */
    private fun clearLink() {
        url.gone()
        link_view.gone()
        hasAddedLink = false
    }

    /**
     * Only hides the picture and clears hasAddedPic; bitmap, imageUri and type keep their values.
     */
    fun clearImage() {
        hasAddedPic = false
        pic.gone()
    }

    /**
     * Camera and gallery results both arrive here and are told apart only by their request code.
     * Cancelled results are ignored. A result without a data URI is read as a camera thumbnail
     * from the "data" extra, and one with a URI as a gallery pick. Any exception, such as a
     * missing extra or a failed decode, leaves hasAddedPic false, so the post will not validate as
     * an image.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //we got either an image from the gallery or an image from the camera
        if (isGalleryCalled(requestCode) || isCaptureCalled(requestCode)) {
            if (resultCode == Activity.RESULT_OK) {
                if (data?.data == null) {//no uri, so the bitmap is read from the extras
                    try {
                        onFileCapturedFromCamera(data?.extras!!.get("data") as Bitmap)
                    }catch(e: Exception) {
                        e.printStackTrace()
                        hasAddedPic = false
                    }
                } else {
                    try {
                        onFileSelectedFromGallery(data.data!!)
                    } catch(e:Exception){
                        e.printStackTrace()
                        hasAddedPic = false
                    }
                }
            }
        }
    }

    private fun isGalleryCalled(requestCode: Int): Boolean {
        return ImageUtils.GALLERY_INTENT_CALLED == requestCode
    }

    private fun isCaptureCalled(requestCode: Int): Boolean {
        return ImageUtils.CAPTURE_CALLED == requestCode
    }

    /**
     * hasAddedPic is set before the bitmap is decoded, so when getURIBitmap returns null the !!
     * throws and the catch in onActivityResult must reset the flag.
     */
    private fun onFileSelectedFromGallery(originalUri: Uri) {
        pic.visible()
        hasAddedPic = true
        bitmap = imageUtils!!.getURIBitmap(originalUri)!!
        pic.setImageBitmap(bitmap)
        type = 2//image type
        post_text.hint = "What's your image about?"
    }

    /**
     * Also writes the bitmap out through FileUtils to get imageUri, but the upload uses bitmap,
     * not imageUri.
     */
    private fun onFileCapturedFromCamera(bitmap: Bitmap) {
        imageUri = FileUtils.getImageUri(this,bitmap)
        pic.visible()
        hasAddedPic = true
        this.bitmap = bitmap
        pic.setImageBitmap(bitmap)
        type = 2//image type
        post_text.hint = "What's your image about?"
    }

    /**
     * Posts the fields for the current type to its endpoint. A success body builds the post
     * locally, timestamped with the current time, and returns it with result code 321 before
     * finishing. A network failure only logs the error and dismisses the dialog, without a toast.
     */
    fun addPost(){
        val endpoint = when(type){
            3 -> "https://hconnect-server.example/hconnect/App/add_link_post.php"
            2 -> "https://hconnect-server.example/hconnect/App/add_image_post.php"
            else -> "https://hconnect-server.example/hconnect/App/add_text_post.php"
        }

        // Every type sends the post text and user_id; a link post adds link, and an image post
        // adds image_url from postPicture.
        endpoint.httpPost(when(type){
            3 -> listOf(
                "post" to post_text.value(),
                "link" to url.value(),
                "user_id" to prefsManager.id)//link post
            2 -> listOf(
                "post" to post_text.value(),
                "image_url" to postPicture,
                "user_id" to prefsManager.id)//image post
            else -> listOf(
                "post" to post_text.value(),
                "user_id" to prefsManager.id
            )
        })
                .responseString { _, _, result ->
                    when(result){
                        is Result.Failure -> {
                            e("send post ${result.error}")
                            dialog?.dismiss()
                        }
                        is Result.Success -> {
                            try {
                                val json = result.value.toJsonObject()
                                // A body that is not successful closes the dialog and keeps the
                                // activity open, so the post can be sent again.
                                if (json.successful()){
                                    val appData = Bundle().apply {
                                        putInt("type", type)//send(text = 1, image = 2 and link = 3)
                                    }
                                    logEvent(appData, "send")
                                    dialog?.hide()
                                    // Records in preferences that the timeline needs refreshing.
                                    prefsManager.refreshTimeline = true
                                    v("add post ${result.value}")

                                    Toast.makeText(this@CreatePost, "Post sent",Toast.LENGTH_SHORT).show()
                                    val returnIntent = Intent()

                                    //create post
                                    postData = when(type){
                                        3 -> LinkPost(
                                                prefsManager.id,
                                                prefsManager.name,
                                                prefsManager.pic,
                                                Calendar.getInstance().timeInMillis,
                                                post_text.value(),
                                                url.value())//link post
                                        2 -> ImagePost(
                                                prefsManager.id,
                                                prefsManager.name,
                                                prefsManager.pic,
                                                Calendar.getInstance().timeInMillis,
                                                post_text.value(),
                                                postPicture)//image post
                                        else -> TextPost(
                                                prefsManager.id,
                                                prefsManager.name,
                                                prefsManager.pic,
                                                Calendar.getInstance().timeInMillis,
                                                post_text.value()
                                        )
                                    }

                                    // The "type" extra tells the receiver which concrete class the
                                    // "data" extra holds.
                                    returnIntent.putExtra("id", json.int("post_id").wrapCast())
                                    when(type){
                                        2 -> returnIntent.putExtra("data", postData as ImagePost)//image
                                        3 -> returnIntent.putExtra("data", postData as LinkPost)//link post
                                        else -> returnIntent.putExtra("data", postData as TextPost)//text post
                                    }
                                    returnIntent.putExtra("type", type)
                                    // 321 marks a sent post, while onBackPressed uses 1.
                                    setResult(321, returnIntent)
                                    finish()
                                } else {
                                    dialog?.dismiss()
                                    Toast.makeText(this@CreatePost, "Couldn't send post. Please try again", Toast.LENGTH_SHORT).show()
                                }
                            } catch (e:Exception){
                                v(e.toString())
                                e.printStackTrace()
                                dialog?.dismiss()
                                Toast.makeText(this@CreatePost, "Couldn't send post. Please try again", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
    }

    /**
     * Back and the toolbar up arrow both end with result code 1 and the launching intent, so the
     * caller can tell a cancel apart from a sent post's 321.
     */
    override fun onBackPressed() {
        setResult(1,intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The picPermission request code routes the answer to onRequestPermissionsResult.
     */
    private fun requestStoragePermission(permissions: Array<String>) {
        ActivityCompat.requestPermissions(this, permissions, picPermission)
    }

    /**
     * Only the first result is checked, which is write storage given the order both buttons use. A
     * denial shows a hint to grant permission in settings and opens nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == picPermission){
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //Permission granted
                if (isGallery) {
                    imageUtils?.image
                } else {
                    imageUtils?.captureImage
                }
            } else{
                //Permission denied
                Toast.makeText(this@CreatePost, "Grant permission from settings",Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * First step of an image post: encodes bitmap with getStringImage and posts it with the user
     * id. A success body stores the returned "name" in postPicture and calls addPost. A failure or
     * an unsuccessful body dismisses the dialog, and no post is sent.
     */
    fun uploadImage() {
        if (!dialog?.isShowing.wrapCast())dialog?.show()
        val img = imageUtils!!.getStringImage(bitmap!!)
        "https://hconnect-server.example/hconnect/App/upload_timeline_pic.php".httpPost(listOf(
                "image" to img,
                "id" to prefsManager.id
        ))
                .responseString { _, _, result ->

                            when (result) {
                                is Result.Failure -> {
                                    e("error in uploading")
                                    dialog?.dismiss()
                                }
                                is Result.Success -> {
                                    v(result.value.toString())
                                    val responseObject = result.value.toJsonObject()

                                    if (responseObject.successful()) {
                                        postPicture = responseObject.string("name").wrapCast()
                                        // The dialog stays up while addPost runs; its callback
                                        // closes it.
                                        addPost()
                                    } else {
                                        Toast.makeText(this@CreatePost, "Upload unsuccesful", Toast.LENGTH_SHORT).show()
                                        dialog?.dismiss()
                                    }
                                }
                            }
                }
    }

    /**
     * Dismissing the dialog here keeps it from outliving the activity when the activity is
     * destroyed while a request is still running.
     */
    override fun onDestroy() {
        dialog?.dismiss()
        super.onDestroy()
    }
}
