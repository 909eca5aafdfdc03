/*
 * Second half of the press animation: once the shrink ends, the view's scale animates back to 1.
 */
package app.stories2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View

class ScaleUpListener(val view: View, val duration: Long) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val scaleUpX = PropertyValuesHolder.ofFloat("scaleX", 1f)
        val scaleUpY = PropertyValuesHolder.ofFloat("scaleY", 1f)
        val scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(view, scaleUpX, scaleUpY)
        // The shrink in animatePress also takes half, so both halves together fill the whole
        // duration; 200 ms gives 100 ms each way.
        scaleUpAnimator.duration = duration / 2
        scaleUpAnimator.start()
    }
}
