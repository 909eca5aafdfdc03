/*
 * Gives a view an oval outline that fills its current width and height.
 */
package outline

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// Outline (for shadows) of a round view: kind 1 = the oval of the view's bounds.
class CircleOutlineProvider(private val view: View, private val kind: Int) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // A square view gets a circle.
        outline.setOval(0, 0, view.width, view.height)
    }
}
