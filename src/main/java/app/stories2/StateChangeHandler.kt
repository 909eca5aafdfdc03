package app.stories2

import android.view.View
import com.calbedex.android_sdk.ui.view.StoryItem
import app.story.StoryItem2
import presentation.StoryPresentation

class StateChangeHandler(
    val view: View,
    val story: StoryItem2,
    val holder: StoryViewHolder,
    val adapter: StoriesAdapter
) : Function1<StoryPresentation, Unit> {

    /**
     * OPEN_STORY_BY_DEFAULT runs the press animation and IGNORE_PRESENTING_STORY clears the tint and reports the story; every
     * other state is ignored.
     */
    override fun invoke(presentation: StoryPresentation) {
        when (presentation) {
            StoryPresentation.OPEN_STORY_BY_DEFAULT -> StoriesAdapter.animatePress(view, story, holder, adapter)
            StoryPresentation.IGNORE_PRESENTING_STORY -> {
                (view as StoryItem).resetColorFilter()
                adapter.markSeen.invoke(story)
            }
            else -> {
            }
        }
    }
}
