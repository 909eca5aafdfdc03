package app.slider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.os.Looper

class AnimationEndDelayListener(
    private val callback: ControllerCallback2,
    private val variant: Int
) : AnimatorListenerAdapter() {
    /**
     * Posts InvokeRunnable with this variant on the main looper 100 ms after the animation
     * ends, so it runs on the main thread.
     */
    override fun onAnimationEnd(animation: Animator) {
        when (variant) {
            0 -> Handler(Looper.getMainLooper()).postDelayed(
                InvokeRunnable(callback, 0),
                100L
            )
            else -> Handler(Looper.getMainLooper()).postDelayed(
                InvokeRunnable(callback, 1),
                100L
            )
        }
    }
}
