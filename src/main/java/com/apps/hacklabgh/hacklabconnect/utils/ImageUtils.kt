package com.apps.hacklabgh.hacklabconnect.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64

import java.io.ByteArrayOutputStream

/**
 * Picks or takes a picture for the given activity. The result comes back to the activity's
 * onActivityResult with GALLERY_INTENT_CALLED or CAPTURE_CALLED as the request code: a gallery
 * pick carries the picture's Uri in data, a capture carries a small Bitmap in the "data" extra.
 */
class ImageUtils(private val activity: Activity) {

    /**
     * Reading this property opens the gallery; callers read it as a statement: `imageUtils?.image`.
     */
    val image: Unit
        get() = activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
            GALLERY_INTENT_CALLED)

    /**
     * Reading this property opens the camera, which returns a thumbnail Bitmap in "data".
     */
    val captureImage: Unit
        get() = activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_CALLED)

    /**
     * Decodes the picture behind a content or file Uri; null when it holds no image.
     */
    fun getURIBitmap(uri: Uri): Bitmap? =
        activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

    /**
     * The bitmap as a Base64-encoded JPEG, for sending as a form field.
     */
    fun getStringImage(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        // Quality 85 keeps the Base64 text smaller than full quality would.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
        // Base64.DEFAULT breaks the text into lines, so the form field holds newlines.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
    }

    companion object {
        /**
         * The two codes differ so onActivityResult can tell a gallery pick from a capture and from
         * other requests.
         */
        const val GALLERY_INTENT_CALLED = 1001
        const val CAPTURE_CALLED = 1002
    }
}
