package app.stories2

import android.view.View
import app.story.StoryItem2

// Forwards a clicked story and its position to the widget.
class StoryClickHandler(private val widget: StoriesView) {

    /**
     * Only the story and its index are passed on to the widget.
     */
    fun onStoryClick(story: StoryItem2, index: Int, view: View) {
        widget.openStoryViewer(story, index)
    }
}
