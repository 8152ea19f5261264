package com.apps.hacklabgh.hacklabconnect.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import java.io.File
import java.io.FileOutputStream

object FileUtils {
    /**
     * Saves the bitmap as a JPEG in the app's cache folder and returns a file Uri to it. Each call
     * writes a new file named after the current time; the system may clear the cache later.
     */
    fun getImageUri(context: Context, bitmap: Bitmap): Uri {
        val folder = File(context.cacheDir, "images")
        // mkdirs returns false when the folder already exists; the result is ignored, and if the
        // folder can't be made the FileOutputStream below throws.
        folder.mkdirs()
        val file = File(folder, "IMG_${System.currentTimeMillis()}.jpg")
        // use closes the stream even if compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return Uri.fromFile(file)
    }
}
