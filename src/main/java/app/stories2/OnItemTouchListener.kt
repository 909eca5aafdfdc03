/*
 * Turns touches on one story item into a press. DOWN tints the item and records the start point,
 * MOVE cancels the press when the finger jumps, and UP or OUTSIDE opens the story unless the press
 * was cancelled. The touch coordinates and pressCancelled live on the shared adapter, so every
 * item's listener reads and writes the same gesture state, which is reset on each DOWN. A story
 * with a deeplink goes to the notification controller's plugin as a BackgroundTask when a
 * controller exists; otherwise StoriesAdapter.animatePress runs.
 */
package app.stories2

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import app.json.JsonSupport
import app.story.StorifymePlugin
import app.story.StoryItem2
import app.tasks.BackgroundTask
import com.calbedex.android_sdk.ui.view.StoryItem
import calbedex.sdk.CalbedexMeManager
import kotlin.math.abs

class OnItemTouchListener(
    private val itemView: android.view.View,
    private val story: StoryItem2,
    private val holder: StoryViewHolder,
    private val adapter: StoriesAdapter
) : View.OnTouchListener {

    override fun onTouch(v: android.view.View, event: MotionEvent): Boolean {

        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                (itemView as StoryItem).applyOverlayColorFilter()

                adapter.apply {
                    touchStartX = event.rawX
                    touchStartY = event.rawY
                    // Once pressCancelled is true, MOVE and UP do nothing until the next DOWN.
                    pressCancelled = false
                    touchLastX = 0f
                    touchLastY = 0f
                }

                // Returning true on DOWN keeps this listener receiving the MOVE and UP events of
                // the same gesture; Android stops delivering them when DOWN is not consumed.
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (adapter.pressCancelled) return false

                val prevTouchLastX = adapter.touchLastX
                // touchLastX and touchLastY hold the distance from the DOWN point, and the
                // threshold below tests how much that distance changed since the previous MOVE.
                adapter.touchLastX = abs(event.rawX - adapter.touchStartX)

                val prevTouchLastY = adapter.touchLastY
                adapter.touchLastY = abs(event.rawY - adapter.touchStartY)

                val deltaX = abs(adapter.touchLastX - prevTouchLastX)
                val deltaY = abs(adapter.touchLastY - prevTouchLastY)

                val THRESHOLD = 3f

                // Example: DOWN at rawX 100, then a MOVE at 102 gives distance 2 and delta 2, so
                // the press is kept. A MOVE at 110 gives distance 10 and delta 8, so the press is
                // cancelled. A drift of 3 px or less per event never cancels.
                if (deltaX > THRESHOLD || deltaY > THRESHOLD) {
                    adapter.pressCancelled = true
                    (itemView as StoryItem).resetColorFilter()
                    return false
                }

                return false
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_OUTSIDE -> {

                if (adapter.pressCancelled) return false

                val storyData = story.story

                val deeplink = storyData.deeplink
                // A null deeplink, an empty one and the literal text "null" all count as no
                // deeplink.
                val hasDeeplink = deeplink != null &&
                        deeplink.isNotEmpty() &&
                        deeplink != "null"

                if (hasDeeplink) {
                    val instance = CalbedexMeManager.instance
                    instance.notificationController?.let { controller ->

                        val stateHandler = StateChangeHandler(itemView, this.story, holder, adapter)

                        // Any exception from encoding, the plugin cast or posting is swallowed.
                        // Neither the task nor animatePress then runs, but true is still returned.
                        try {
                            val json = JsonSupport.toJson(JsonSupport.encode(storyData)).toString()

                            val params = mapOf("story" to json)

                            val plugin = controller.plugin as StorifymePlugin

                            // Posting to the main looper runs BackgroundTask on the main thread
                            // after the current touch event has returned.
                            Handler(Looper.getMainLooper()).post(
                                BackgroundTask(18, plugin, params, stateHandler, false)
                            )

                        } catch (_: Exception) {
                        }
                    // Without a host to ask (a native app), the story opens as any other.
                    } ?: StoriesAdapter.animatePress(itemView, this.story, holder, adapter)

                    return true

                } else {
                    StoriesAdapter.animatePress(
                        view = itemView,
                        story = this.story,
                        holder = holder,
                        adapter = adapter
                    )
                    return true
                }
            }

            else -> {
                // Any other action, such as ACTION_CANCEL, cancels the press and removes the tint.
                adapter.pressCancelled = true
                (itemView as StoryItem).resetColorFilter()
                return false
            }
        }
    }
}
