/*
 * Each event builds a Runnable for the plugin, a StoryChannelEvent, StoryStatusEvent or
 * BackgroundTask with an Int code, and posts it to the main looper, so callers may report from any
 * thread.
 */
package app.story

import android.os.Handler
import android.os.Looper
import app.callbacks.LinkPresentationCallback
import app.tasks.BackgroundTask
import calbedex.sdk.CalbedexMeError
import app.json.JsonSupport

/**
 * The SDK's notification controller: turns story events into calls on the plugin's channel,
 * always posted to the main looper.
 */
class StoryListener(val plugin: StorifymePlugin, private val kind: Int) {

    /**
     * onStoryViewed and onStoryLoaded both build the same StoryChannelEvent with code 6 and the
     * same arguments.
     */
    fun onStoryViewed(item: StoryItem2, position: Int) = post(StoryChannelEvent(plugin, storyArgs(item, position), 6))

    fun onStoryLoaded(item: StoryItem2, position: Int) = post(StoryChannelEvent(plugin, storyArgs(item, position), 6))

    fun showError(error: CalbedexMeError) {
        val args = mapOf(
            "type" to error.type,
            "objectType" to error.objectType,
            "objectId" to error.objectId,
            "message" to error.message,
        )
        post(StoryStatusEvent(plugin, args, 0))
    }

    /** Dart decides through the reply whether the link opens; the callback gets the choice. */
    fun handleLink(url: String, callback: LinkPresentationCallback) =
        post(BackgroundTask(17, plugin, mapOf("url" to url), callback, false))

    /**
     * The story goes out as a JSON string, so the channel receives text plus the Int index.
     */
    private fun storyArgs(item: StoryItem2, position: Int): Map<String, Any?> = mapOf(
        "story" to JsonSupport.toJson(JsonSupport.encode(item.story)).toString(),
        "index" to position,
    )

    /**
     * A new Handler per post; tasks on the one main looper run in the order they were posted.
     */
    private fun post(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }
}
