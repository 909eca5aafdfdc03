package app.stories2

import android.view.View
import com.calbedex.android_sdk.ui.view.StoryItem
import app.model.StoryItem2
import app.state.StoryPresentation

class StateChangeHandler(
    val view: View,
    val story: StoryItem2,
    val holder: StoryViewHolder,
    val adapter: StoriesAdapter
) : Function1<StoryPresentation, Unit> {

    /**
     * PRESSED runs the press animation and VISITED clears the tint and reports the story; every
     * other state is ignored.
     */
    override fun invoke(completion: StoryPresentation) {
        when (completion) {
            StoryPresentation.PRESSED -> StoriesAdapter.animatePress(view, story, holder, adapter)
            StoryPresentation.VISITED -> {
                (view as StoryItem).resetColorFilter()
                adapter.sourceStore.invoke(story)
            }
            else -> {
            }
        }
    }
}
