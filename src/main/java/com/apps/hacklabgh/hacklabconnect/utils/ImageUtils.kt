package com.apps.hacklabgh.hacklabconnect.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Picks or takes a picture for the given activity. The result comes back to the activity's
 * onActivityResult with GALLERY_INTENT_CALLED or CAPTURE_CALLED as the request code: a gallery
 * pick carries the picture's Uri in data, a capture carries a small Bitmap in the "data" extra.
 */
class ImageUtils(private val activity: Activity) {

    /**
     * Reading this property opens the gallery (any app that offers images); it has no value of its
     * own, so callers read it as a statement: `imageUtils?.image`.
     */
    val image: Unit
        get() {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
            try {
                activity.startActivityForResult(intent, GALLERY_INTENT_CALLED)
            } catch (e: ActivityNotFoundException) {
                // No document picker: fall back to the media store's own picker.
                try {
                    val pick = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        .setType("image/*")
                    activity.startActivityForResult(pick, GALLERY_INTENT_CALLED)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "No gallery app found", Toast.LENGTH_SHORT).show()
                }
            }
        }

    /**
     * Reading this property opens the camera. No output file is passed, so the camera app returns
     * a thumbnail Bitmap in the result's "data" extra.
     */
    val captureImage: Unit
        get() {
            try {
                activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_CALLED)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, "No camera app found", Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * Decodes the picture behind a content or file Uri. Large pictures are scaled down by a power
     * of two until neither side exceeds MAX_SIDE, which keeps the bitmap and its upload small.
     * Returns null when the Uri can't be read or doesn't hold an image.
     */
    fun getURIBitmap(uri: Uri): Bitmap? {
        return try {
            val resolver = activity.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }

            var sampleSize = 1
            while (bounds.outWidth / sampleSize > MAX_SIDE || bounds.outHeight / sampleSize > MAX_SIDE)
                sampleSize *= 2

            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            // A Uri whose read grant has lapsed, or that belongs to another app's private files.
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * The bitmap as a JPEG, Base64-encoded (Base64.DEFAULT, so with line breaks) for sending as a
     * form field.
     */
    fun getStringImage(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
    }

    companion object {
        const val GALLERY_INTENT_CALLED = 1001
        const val CAPTURE_CALLED = 1002

        private const val MAX_SIDE = 1280
        private const val JPEG_QUALITY = 85
    }
}
