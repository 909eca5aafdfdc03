package app.slider

import com.calbedex.android_sdk.ui.slider.CalbedexMeHandlerActivity

/**
 * target must be a CalbedexMeHandlerActivity in mode 0 and a SliderFragment otherwise; a mismatch
 * throws ClassCastException when a callback fires.
 */
class ControllerCallback(private val target: Any, private val mode: Int) : PlaybackControls() {

    // Called when the controls visibility changes
    override fun pause(controlsVisibility: Int) {
        when (mode) {
            0 -> {
                val activity = target as CalbedexMeHandlerActivity
                // Only visibility 1 gives true; every other value gives false.
                activity.pauseStory(controlsVisibility == 1)
            }
            else -> {
                val fragment = target as SliderFragment
                // Every page view receives the same flag, not only the current page.
                for (view in fragment.pageViews) {
                    view.pauseStory(controlsVisibility == 1)
                }
            }
        }
    }

    // Called when the mode changes
    override fun resume(displayMode: Int) {
        when (mode) {
            0 -> {
                val activity = target as CalbedexMeHandlerActivity
                activity.resumeStory(displayMode == 1)
            }
            else -> {
                val fragment = target as SliderFragment
                for (view in fragment.pageViews) {
                    view.resumeStoryWithControls(displayMode == 1)
                }
            }
        }
    }

    // Finishes the activity, or passes the current story's id to the fragment's listener
    override fun close() {
        when (mode) {
            0 -> {
                val activity = target as CalbedexMeHandlerActivity
                activity.supportFinishAfterTransition()
            }
            else -> {
                val fragment = target as SliderFragment
                val adapter = fragment.sliderAdapter
                val stories = adapter.items
                // The index is read once, so the bounds check and the lookup use the same value.
                val currentIndex = fragment.currentIndex.get()
                // An out-of-range index gives null and nothing is reported; for example, index 3
                // with 3 stories is skipped.
                val story = if (currentIndex >= 0 && currentIndex < stories.size) {
                    stories[currentIndex]
                } else {
                    null
                }
                story?.let {
                    val storyId = it.story.id
                    fragment.navigator.closeStory(storyId)
                }
            }
        }
    }
}
