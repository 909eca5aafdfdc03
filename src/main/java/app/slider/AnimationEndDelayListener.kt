package app.slider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.os.Looper

class AnimationEndDelayListener(
    private val callback: WebViewTouchListener,
    private val variant: Int
) : AnimatorListenerAdapter() {
    /**
     * Posts AnimationEndRunnable with this variant on the main looper 100 ms after the animation
     * ends, so it runs on the main thread.
     */
    override fun onAnimationEnd(animation: Animator) {
        when (variant) {
            0 -> Handler(Looper.getMainLooper()).postDelayed(
                AnimationEndRunnable(callback, 0),
                100L
            )
            else -> Handler(Looper.getMainLooper()).postDelayed(
                AnimationEndRunnable(callback, 1),
                100L
            )
        }
    }
}
