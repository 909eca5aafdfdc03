package app.ui

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import app.inline.HeightAnimationListener

object AppContainer {
    /** Animates the height of [view] and its [container] from [from] to [to] px. */
    fun animateHeight(container: ViewGroup, view: View, from: Int, to: Int) {
        val animatorSet = AnimatorSet()
        val animator = ValueAnimator.ofInt(from, to)
        animator.addUpdateListener(HeightAnimationListener(to, view, animatorSet, container, ViewGroup.LayoutParams.WRAP_CONTENT))
        animatorSet.duration = 500
        animatorSet.play(animator)
        animatorSet.start()
    }
}
