package com.apps.hacklabgh.hacklabconnect.views

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

/**
 * Draws the divider under every row of a vertical list, across the list's width less its padding.
 * A null divider (for example a drawable that failed to load) leaves the list undecorated.
 */
class DividerItemDecoration(private val divider: Drawable?) : RecyclerView.ItemDecoration() {

    /**
     * A drawable with no height of its own, such as a shape without a size, still gets 1px.
     */
    private val dividerHeight: Int
        get() = divider?.intrinsicHeight?.takeIf { it > 0 } ?: 1

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (divider == null) {
            // Without a divider, rows get no extra space.
            outRect.set(0, 0, 0, 0)
            return
        }
        // The space under each row equals the height drawn in onDraw, so the divider never covers
        // the next row.
        outRect.set(0, 0, 0, dividerHeight)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val drawable = divider ?: return
        val left = parent.paddingLeft
        // Right edge stops at the padding, like the left.
        val right = parent.width - parent.paddingRight

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Every child of a RecyclerView carries RecyclerView.LayoutParams, so this cast holds.
            val params = child.layoutParams as RecyclerView.LayoutParams
            // translationY keeps the divider attached to a row while it animates.
            val top = child.bottom + params.bottomMargin + child.translationY.roundToInt()
            drawable.setBounds(left, top, right, top + dividerHeight)
            drawable.draw(c)
        }
    }
}
