/*
 * Receives messages from a story page's script and hands each to BridgeEventHandler on the main
 * thread, which dispatches to the abstract callbacks a subclass implements.
 */
package app.slider

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * Native side of a story page's script bridge. The page calls [postMessage] with one JSON message,
 * `{"event": NAME, "story": ..., "widget": ..., "data": {...}}`; it is handled on the main thread.
 */
abstract class StoryBridge {

    @JavascriptInterface
    fun postMessage(message: String) {
        // Parsing runs on the calling thread, so malformed JSON throws a JSONException there and
        // nothing is posted.
        val json = JSONObject(message)
        // JavascriptInterface calls arrive on a WebView background thread, so handling moves to
        // the main looper, where views may be touched.
        Handler(Looper.getMainLooper()).post {
            // A missing or empty event becomes null rather than an empty name; a new
            // BridgeEventHandler is made for every message.
            BridgeEventHandler(this).handle(json.optString("event").ifEmpty { null }, json)
        }
    }

    abstract fun onAdFailed(payload: JSONObject)
    abstract fun onAdLoaded(payload: JSONObject)
    abstract fun goNext()
    abstract fun goPrevious()
    abstract fun lockSlider()
    abstract fun shareStory(storyId: Long, shareContent: String)
    abstract fun removeStoredValue(key: String)
    abstract fun sendStoredValue(key: String, storyId: Long)
    abstract fun storeValue(key: String, value: String)
    abstract fun onStoryClosed(payload: JSONObject)
    abstract fun onStoryLoaded(payload: JSONObject)
    abstract fun onStoryMuted(payload: JSONObject)
    abstract fun onStorySeen(payload: JSONObject)
    abstract fun onSlideProgress(payload: JSONObject)
    abstract fun onStoryStarted(storyId: Long)
    abstract fun onStoryUnmuted(payload: JSONObject)
}
