/*
 * Records a story as seen when the slider fragment allows it. It then reports the view, with the
 * item's adapter position, to the manager's notification controller.
 */
package app.calbedex.sync

import app.story.StoryCacheHelper
import app.model.SeenEntity
import app.slider.SliderFragment
import calbedex.sdk.CalbedexMeManager

class SliderItemSelector(
    private val fragment: SliderFragment,
    private val storyId: Long
) {
    suspend fun select() {
        // Seen is recorded only when markAsSeen is set and storyId equals currentStoryId.
        if (fragment.markAsSeen && storyId == fragment.currentStoryId) {
            val seen = SeenEntity(storyId)
            fragment.storiesRepository.insertSeen(seen)
            StoryCacheHelper.cacheSeen(seen)
        }

        val adapter = fragment.sliderAdapter
        // The first item with this story id is used. If no item has it, the view is not reported,
        // even if the story was recorded as seen above.
        val item = adapter.items.firstOrNull { it.story.id == storyId }
        if (item != null) {
            CalbedexMeManager.instance.notificationController?.onStoryViewed(item, fragment.sliderAdapter.items.indexOf(item))
        }
    }
}
