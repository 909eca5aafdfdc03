/*
 * Drives a view's height, and its parent's, from an integer ValueAnimator. The view switches back
 * to WRAP_CONTENT at the end value or at wrapHeight, and layout is requested after every frame.
 */
package app.inline

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

internal class HeightAnimationListener(
    private val endHeight: Int,
    private val view: View,
    private val animationSet: AnimatorSet,
    private val parent: ViewGroup,
    private val wrapHeight: Int
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val animatedValue = valueAnimator.animatedValue as Int
        // Reaching endHeight restores WRAP_CONTENT and cancels the whole set, stopping
        // further updates.
        if (animatedValue == endHeight) {
            view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            animationSet.cancel()
        } else {
            view.layoutParams.height = animatedValue
            parent.layoutParams.height = animatedValue
            // At wrapHeight the view wraps its content while the parent keeps the animated value,
            // and the animation goes on.
            if (animatedValue == wrapHeight) {
                view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        view.requestLayout()
    }
}
