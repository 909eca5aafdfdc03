// Stand-in for androidx.core's WindowInsetsAnimationCompat (InsetsAnimation) and its start dispatch
// (InsetsAnimationHelper.dispatchStart), used by kind 11 of the merged runnable app.tasks.BackgroundTask.
package insets

import android.view.View
import app.tasks.AnimationBounds

class InsetsAnimation(val typeMask: Int, val durationMillis: Long)

object InsetsAnimationHelper {
    fun dispatchStart(view: View, bounds: AnimationBounds) {
        view.requestLayout()
    }
}
