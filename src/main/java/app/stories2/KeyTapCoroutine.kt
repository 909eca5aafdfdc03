/*
 * Runs the same sequence as ItemTapCoroutine for key presses: ItemTapAction runs on the main
 * dispatcher, there is a 500 ms wait, and then isAnimating is cleared.
 */
package app.stories2

import android.view.View
import app.story.StoryItem2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun KeyTapCoroutine(
    adapter: StoriesAdapter,
    story: StoryItem2,
    position: Int,
    itemView: View
) {

    withContext(Dispatchers.Main) {
        ItemTapAction(
            adapter,
            story,
            position,
            itemView
        )
    }

    delay(500)

    adapter.isAnimating.set(false)
}
