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
        val json = JSONObject(message)
        Handler(Looper.getMainLooper()).post {
            BridgeEventHandler(this).handle(json.optString("event").ifEmpty { null }, json)
        }
    }

    abstract fun onStoryShown(storyData: JSONObject)
    abstract fun dispatchStoryEvent(payload: JSONObject)
    abstract fun goNext()
    abstract fun goPrevious()
    abstract fun lockSlider()
    abstract fun shareStory(storyId: Long, shareContent: String)
    abstract fun removeStoredValue(key: String)
    abstract fun notifyChildSlides(key: String, state: Long)
    abstract fun storeValue(key: String, value: String)
    abstract fun openWidgetStory(action: JSONObject)
    abstract fun markSlidesReady(data: JSONObject)
    abstract fun showNextSlide(payload: JSONObject)
    abstract fun openStory(payload: JSONObject)
    abstract fun onSlideProgress(payload: JSONObject)
    abstract fun launchStory(storyId: Long)
    abstract fun showPreviousSlide(payload: JSONObject)
}
