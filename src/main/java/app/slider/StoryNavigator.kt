package app.slider

import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import app.story.StoryStatusEvent
import app.story.StorifymePlugin
import app.json.JsonSupport
import calbedex.sdk.CalbedexMeManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles navigation between stories and slides, as well as swipe logic and accessibility.
 */
class StoryNavigator(val host: SliderFragment) {

    /** The viewer's session: its timer leaves a failed ad when the widget's minAutoAdvance seconds have run out. */
    val session = Session()

    inner class Session {
        val timer = AutoAdvanceTimer()
    }

    inner class AutoAdvanceTimer {
        private var countdown: Job? = null

        /** Starts the countdown anew; a viewer closed by then (finishing, or its view gone) moves nothing. */
        fun start() {
            val seconds = host.sliderAdapter.adConfig?.minAutoAdvance ?: 0
            countdown?.cancel()
            countdown = host.viewLifecycleOwner.lifecycleScope.launch {
                delay(seconds * 1000L)
                if (host.activity?.isFinishing == false) host.bridge.goNext()
            }
        }
    }

    /** Closes the viewer and reports the story with the given id to the plugin */
    fun closeStory(storyId: Long) {
        host.closeViewer()

        // A story missing from the adapter data is not reported, although the viewer is already
        // closed.
        val storyItem = host.sliderAdapter.items.firstOrNull { it.story.id == storyId }
        storyItem?.let {
            val plugin = CalbedexMeManager.instance.notificationController
            if (plugin != null) {
                // Serialization or cast failures are swallowed, so the viewer still closes without
                // a report.
                try {
                    val json = JsonSupport.toJson(JsonSupport.encode(it.story)).toString()
                    val args = mapOf("story" to json)
                    // The event is posted to the main looper, so it runs after this method
                    // returns, even when called on the main thread.
                    Handler(Looper.getMainLooper()).post(StoryStatusEvent(plugin.plugin as StorifymePlugin, args, 1))
                } catch (ignored: Exception) {
                }
            }
        }
    }


    /** Disables swipe gesture on the viewer */
    fun disableSwipe() {
        // Only user swipes are blocked; programmatic page changes on the ViewPager2 still work.
        host.viewPager2.isUserInputEnabled = false
    }


    /**
     * Checks if TalkBack (Accessibility service) is enabled
     */
    fun isTalkBackEnabled(): Boolean {
        val accessibilityManager = host.accessibilityManager
        val enabledServices =
            accessibilityManager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)

        // A null manager or no enabled services reports TalkBack as off.
        if (!enabledServices.isNullOrEmpty()) {
            for (service in enabledServices) {
                val label = service.id
                // The match is a case-sensitive substring of the service id.
                if (label.contains("TalkBack")) {
                    return true
                }
            }
        }
        return false
    }

    /** Shows next slide (based on which WebView is current) */
    fun showNextSlide() {
        // Every page view whose index equals the current one receives the script, not just the
        // first.
        for (item in host.pageViews) {
            if (item.currentIndex == host.currentIndex.get()) {
                if (item.currentSlide == item.totalSlides) item.focusManaged = true
                item.webView.evaluateJavascript(
                    "window.storifyme.helpers.openNextSlide()",
                    EvaluateCallback(
                        1
                    )
                )
            }
        }
    }

    /** Shows previous slide (based on which WebView is current) */
    fun showPreviousSlide() {
        for (item in host.pageViews) {
            if (item.currentIndex == host.currentIndex.get()) {
                if (item.currentSlide == 1) item.focusManaged = true
                item.webView.evaluateJavascript(
                    "window.storifyme.helpers.openPreviousSlide()", EvaluateCallback(1)
                )
            }
        }
    }

}
