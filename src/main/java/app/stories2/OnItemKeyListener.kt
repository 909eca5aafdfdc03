/*
 * Turns a Space or Enter key press on a story item into the same tap action as a click by
 * launching KeyTapCoroutine in the adapter's scope.
 */
package app.stories2

import android.view.KeyEvent
import android.view.View
import kotlinx.coroutines.launch
import app.story.StoryItem2

class OnItemKeyListener(
    private val adapter: StoriesAdapter,
    private val story: StoryItem2,
    private val position: Int,
    private val itemView: View
) : View.OnKeyListener {

    override fun onKey(
        v: View,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {

        // Only ACTION_DOWN launches the coroutine, so one press runs the tap once. The key's
        // ACTION_UP and any other key return false and go on to default handling.
        if (event.action == KeyEvent.ACTION_DOWN &&
            (keyCode == KeyEvent.KEYCODE_SPACE ||
                    keyCode == KeyEvent.KEYCODE_ENTER)
        ) {

            adapter.scope.launch {

                KeyTapCoroutine(
                    adapter,
                    story,
                    position,
                    itemView
                )
            }

            return true
        }

        return false
    }
}
