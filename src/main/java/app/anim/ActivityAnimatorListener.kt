/*
 * When the preview fade-out ends, the handler activity's imageView becomes GONE and stops taking
 * layout space. On Android this also happens after a cancelled animation, because cancel() is
 * followed by onAnimationEnd.
 */
package app.anim

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.calbedex.android_sdk.ui.slider.CalbedexMeHandlerActivity

/**
 * Hides the preview's splash image once its fade-out ends.
 */
class ActivityAnimatorListener(private val activity: CalbedexMeHandlerActivity, private val kind: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        activity.imageView.visibility = View.GONE
    }
}
