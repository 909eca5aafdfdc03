package app.slider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.os.Looper

class DelayedAnimationEndListener(private val action: () -> Unit, private val mode: Int) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // Invoke the action on the main thread 100 ms after the animation ends
        when (mode) {
            // onAnimationEnd also fires after a cancel, so the delayed action runs then too.
            0 -> Handler(Looper.getMainLooper()).postDelayed(InvokeRunnable(action, 0), 100L)
            else -> Handler(Looper.getMainLooper()).postDelayed(InvokeRunnable(action, 1), 100L)
        }
    }
}
