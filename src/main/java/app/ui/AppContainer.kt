/*
 * Height animation shared by the views that expand or collapse a container.
 */
package app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import app.inline.HeightAnimationListener

object AppContainer {
    /**
     * Animates the height of [view] and its [container] from [from] to [to] px; afterwards the container wraps
     * its content again, or is hidden when it collapsed to 0.
     */
    fun animateHeight(container: ViewGroup, view: View, from: Int, to: Int) {
        val animatorSet = AnimatorSet()
        val animator = ValueAnimator.ofInt(from, to)
        // The update listener applies each animated value; the set and WRAP_CONTENT go to it with
        // the target height.
        animator.addUpdateListener(HeightAnimationListener(to, view, animatorSet, container, ViewGroup.LayoutParams.WRAP_CONTENT))
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Back to WRAP_CONTENT so later content changes size the container again instead
                // of keeping the last animated pixel height.
                container.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                container.visibility = if (to == 0) View.GONE else View.VISIBLE
                container.requestLayout()
            }
        })
        // Shown before the start so an expansion is visible from the first frame; a collapse stays
        // visible until the end listener hides it.
        if (to > 0) container.visibility = View.VISIBLE
        // 500 ms for the whole set.
        animatorSet.duration = 500
        animatorSet.play(animator)
        animatorSet.start()
    }
}
