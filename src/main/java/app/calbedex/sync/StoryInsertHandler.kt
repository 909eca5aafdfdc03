package app.calbedex.sync

import app.story.StoryCacheHelper
import app.story.StoryItem2
import app.model.SeenEntity
import app.stories2.StoriesView
import calbedex.sdk.CalbedexMeManager

class StoryInsertHandler(
    private val request: StoryItem2,
    private val viewModel: StoriesView
) {
    suspend fun handle() {
        val seen = SeenEntity(request.story.id)
        viewModel.storyRepository!!.insertSeen(seen)
        StoryCacheHelper.cacheSeen(seen)

        // This is -1 when the request is not in the adapter list, and it is still reported.
        val position = viewModel.storiesAdapter.stories.indexOf(request)
        val controller = CalbedexMeManager.instance.notificationController
        // Nothing is reported when no controller is set.
        controller?.onStoryViewed(request, position)
    }
}
