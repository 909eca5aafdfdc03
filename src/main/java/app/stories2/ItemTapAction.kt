/*
 * compareAndSet turns false to true in one atomic step, so a second tap, even from another thread,
 * is dropped until isAnimating is cleared.
 */
package app.stories2

import android.view.View
import app.story.StoryItem2

/**
 * Opens the tapped story. isAnimating lets only one open start until the caller clears it again.
 */
fun ItemTapAction(adapter: StoriesAdapter, story: StoryItem2, position: Int, itemView: View) {
    if (adapter.isAnimating.compareAndSet(false, true)) {
        adapter.callbacks.onStoryClick(story, position, itemView)
    }
}
