package app.slider

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Rounded outline whose bottom corners lie below the view, so only the top
 * corners show as rounded.
 */
internal class RoundedOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
  override fun getOutline(view: View?, outline: Outline?) {
    // The extra radius pushes the bottom corners off the view, so a 400px view with radius 24 gets
    // a 424px rect.
    outline?.setRoundRect(0, 0, view!!.width, (view.height + radius).toInt(), radius)
  }
}
