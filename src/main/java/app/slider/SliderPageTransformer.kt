/*
 * Rotates each ViewPager2 page about its vertical axis from its scroll offset.
 */
package app.slider

import android.view.View
import androidx.viewpager2.widget.ViewPager2

/**
 * Turns the pages like the faces of a cube while paging; mirrored for right-to-left.
 */
class SliderPageTransformer(private val maxAngle: Int, private val isRTL: Boolean) : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        val direction = if (isRTL) -1 else 1
        // The pivot is the edge facing the centre page: in left-to-right, a page at position -0.5
        // turns about its right edge.
        page.pivotX = if (position * direction < 0) page.width.toFloat() else 0f
        page.pivotY = page.height / 2f
        // Pages at or beyond one page away stay flat; e.g. maxAngle 90 at position 0.5 gives 45
        // degrees, negated for right-to-left.
        page.rotationY = if (position <= -1f || position >= 1f) 0f else maxAngle * position * direction
    }
}
