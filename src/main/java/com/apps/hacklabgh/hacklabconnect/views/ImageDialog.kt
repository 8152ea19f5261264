package com.apps.hacklabgh.hacklabconnect.views

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView

import com.apps.hacklabgh.hacklabconnect.utils.displayImage

/**
 * Shows a picture on its own, as wide as the screen. The context must be an activity, as for any
 * dialog. Tapping the picture or outside it closes the dialog.
 */
class ImageDialog(private val context: Context) {

    fun showImage(url: String) {
        val dialog = Dialog(context)
        // Must be called before setContentView; the window can't change its features once content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val imageView = ImageView(context).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            displayImage(url, 2)
            setOnClickListener { dialog.dismiss() }
        }

        dialog.setContentView(imageView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            // A transparent window background leaves only the picture, with no dialog frame around
            // it.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window is widened too, since MATCH_PARENT on the content only fills the window,
            // not the screen.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
    }
}
