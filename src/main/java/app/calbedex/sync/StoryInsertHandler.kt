package app.calbedex.sync

import app.story.StoryCacheHelper
import app.story.StoryItem2
import app.model.SeenEntity
import app.stories2.StoriesView
import calbedex.sdk.CalbedexMeManager

class StoryInsertHandler(
    private val storyItem: StoryItem2,
    private val storiesView: StoriesView
) {
    suspend fun handle() {
        val seen = SeenEntity(storyItem.story.id)
        storiesView.storyRepository!!.insertSeen(seen)
        StoryCacheHelper.cacheSeen(seen)

        // This is -1 when the story item is not in the adapter list, and it is still reported.
        val position = storiesView.storiesAdapter.stories.indexOf(storyItem)
        val controller = CalbedexMeManager.instance.notificationController
        // Nothing is reported when no controller is set.
        controller?.onStoryViewed(storyItem, position)
    }
}
