/*
 * Runs one of four actions on a CalbedexMeHandlerActivity when invoked, with the constructor's
 * mode choosing which.
 */
package app.slider

import app.anim.ActivityAnimatorListener
import com.calbedex.android_sdk.ui.slider.CalbedexMeHandlerActivity

class ActivityActionLambda(private val activity: CalbedexMeHandlerActivity, private val mode: Int) : Function0<Unit> {

    override fun invoke() {
        when (mode) {
            // The fade lasts 500 ms, with an ActivityAnimatorListener built from this activity
            // attached.
            0 -> {
                // Fade out the image view
                activity.imageView.animate()
                    .setDuration(500L)
                    .alpha(0f)
                    .setListener(ActivityAnimatorListener(activity, 6))
            }
            1 -> {
                activity.pauseStory(false)
            }
            2 -> {
                activity.resumeStory(null)
            }
            else -> {
                // Any mode other than 0, 1 or 2 finishes the activity.
                activity.finish()
            }
        }
    }
}
