/*
 * Routes callbacks from the story web content to one of two hosts, chosen by mode. Mode 0 treats
 * owner as a CalbedexMeHandlerActivity, which is either closed through its back dispatcher or told
 * that a story was seen, presented or advanced. Other modes treat owner as a SliderFragment and
 * drive its pager, audio, stored values and accessibility controls. Some callbacks act only for
 * mode 1, while others use an else branch that covers every non-zero mode. Owner is cast without a
 * check, so an owner of the wrong type for the mode throws ClassCastException. Plugin
 * notifications are posted to the main looper as StoryChannelEvent or StoryStatusEvent runnables
 * that carry the story serialised to a JSON string.
 */
package app.slider

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import app.json.JsonSupport
import app.report.ExceptionReporter
import app.story.StoryStatusEvent
import app.story.StoryChannelEvent
import app.story.StorifymePlugin
import app.ui.PreferenceStore
import app.calbedex.sync.SliderItemSelector
import com.calbedex.android_sdk.R
import calbedex.sdk.CalbedexMeManager
import com.calbedex.android_sdk.ui.slider.CalbedexMeHandlerActivity
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Bridge between the story web content and its host: mode 0 serves a [CalbedexMeHandlerActivity],
 * any other mode a [SliderFragment].
 */
class JavaScriptBridge(@JvmField val owner: Any, @JvmField val mode: Int) : StoryBridge() {

    /**
     * In mode 1 this restarts the navigator's session timer, so playback continues after the ad
     * fails. Other modes ignore the failure.
     */
    override fun onAdFailed(payload: JSONObject) {
        when (mode) {
            1 -> {
                val fragment = owner as SliderFragment
                if (CalbedexMeManager.instance.notificationController != null) {
                    // reads the shown story's id; the value is not used further
                    fragment.sliderAdapter.items[fragment.currentIndex.toInt()].story.id
                }
                // The timer restarts whether or not a notification controller is registered.
                fragment.navigator.session.timer.start()
            }
        }
    }

    /**
     * Only in mode 1, and only when a notification controller is registered, this tells the plugin
     * which story was showing when the ad loaded. For currentIndex 2, the map is {"story": <story
     * JSON string>, "index": 2}, posted with code 0.
     */
    override fun onAdLoaded(payload: JSONObject) {
        when (mode) {
            1 -> {
                val listener = CalbedexMeManager.instance.notificationController
                if (listener != null) {
                    val fragment = owner as SliderFragment
                    val adapter = fragment.sliderAdapter
                    val items = adapter.items
                    val currentIndex = fragment.currentIndex
                    // currentIndex must lie within items. This lookup is outside the try, so an
                    // index out of range throws IndexOutOfBoundsException to the caller.
                    val storyItem = items[currentIndex.toInt()]
                    val index = currentIndex.toInt()
                    try {
                        val story = JsonSupport.toJson(JsonSupport.encode(storyItem.story)).toString()
                        val map = mapOf(
                            "story" to story,
                            "index" to index,
                        )
                        // If the plugin is not a StorifymePlugin, this cast throws inside the try
                        // and the event is dropped like a serialisation failure.
                        val plugin = listener.plugin as StorifymePlugin
                        // Posting queues the event for the main thread. It runs after this
                        // callback returns, even when the callback is already on the main thread.
                        Handler(Looper.getMainLooper()).post(StoryChannelEvent(plugin, map, 0))
                    } catch (e: Exception) {
                        // the event is dropped if the story can't be serialised
                    }
                }
            }
        }
    }

    /**
     * Mode 0 closes the activity. Otherwise, BLOCK_TAP resumes every page instead of moving; any
     * other behaviour moves the pager one story forward, or closes the viewer at the last story.
     */
    override fun goNext() {
        when (mode) {
            0 -> (owner as CalbedexMeHandlerActivity).onBackPressedDispatcher.onBackPressed()
            else -> {
                val fragment = owner as SliderFragment
                when (fragment.behaviour) {
                    SliderBehaviour.BLOCK_TAP -> {
                        for (page in fragment.pageViews) {
                            page.resumeStoryWithControls(true)
                        }
                    }
                    else -> {
                        val currentIndex = fragment.currentIndex
                        // With 3 items: at index 1, 1 < 2, so the index becomes 2 and the pager
                        // scrolls smoothly there; at index 2, 2 < 2 fails and the viewer closes.
                        // With no adapter the limit is -1, so the viewer always closes. The
                        // counter is incremented before setCurrentItem, so the fragment's index
                        // already names the target page.
                        if (currentIndex.get() < (fragment.viewPager2.adapter?.itemCount ?: 0) - 1) {
                            fragment.viewPager2.setCurrentItem(currentIndex.incrementAndGet(), true)
                        } else {
                            fragment.closeViewer()
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors goNext, but ignores behaviour: at index 0 the viewer closes instead of wrapping, and
     * above 0 the index is decremented before the pager scrolls back.
     */
    override fun goPrevious() {
        when (mode) {
            0 -> (owner as CalbedexMeHandlerActivity).onBackPressedDispatcher.onBackPressed()
            else -> {
                val fragment = owner as SliderFragment
                if (fragment.currentIndex.get() > 0) {
                    fragment.viewPager2.setCurrentItem(fragment.currentIndex.decrementAndGet(), true)
                } else {
                    fragment.closeViewer()
                }
            }
        }
    }

    override fun lockSlider() {
        when (mode) {
            1 -> {
                val fragment = owner as SliderFragment
                // Swipes are disabled on the pager and on every page touch handler. Pages without a
                // touch handler are skipped.
                fragment.isDragging = true
                // ViewPager2 then ignores user swipes, while programmatic setCurrentItem calls
                // such as those in goNext still scroll.
                fragment.viewPager2.isUserInputEnabled = false
                for (page in fragment.pageViews) {
                    val touchHandler = page.touchHandler ?: continue
                    touchHandler.setEnabled(false)
                }
            }
        }
    }

    /**
     * Mode 1 only. The system chooser opens with the share text as plain text and no title. The
     * status event with code 2 is posted only if the id matches an adapter item and a notification
     * controller exists.
     */
    override fun shareStory(storyId: Long, shareContent: String) {
        when (mode) {
            1 -> {
                val fragment = owner as SliderFragment
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shareContent)
                }
                fragment.startActivity(Intent.createChooser(shareIntent, null))
                // The first item with this id wins. If no item matches, the chooser has still
                // opened but no event is sent.
                val storyItem = fragment.sliderAdapter.items.firstOrNull { it.story.id == storyId }
                if (storyItem != null) {
                    val listener = CalbedexMeManager.instance.notificationController
                    if (listener != null) {
                        try {
                            val story = JsonSupport.toJson(JsonSupport.encode(storyItem.story)).toString()
                            val map = mapOf("story" to story)
                            val plugin = listener.plugin as StorifymePlugin
                            Handler(Looper.getMainLooper()).post(StoryStatusEvent(plugin, map, 2))
                        } catch (e: Exception) {
                            // the event is dropped if the story can't be serialised
                        }
                    }
                }
            }
        }
    }

    /**
     * Mode 1 only; other modes leave the stored value in place.
     */
    override fun removeStoredValue(key: String) {
        when (mode) {
            1 -> {
                // make sure the storage helper is set up
                PreferenceStore
                JsonSupport.format()
                // For key "volume", this removes the entry "calbedex_me_volume" from the manager's
                // preferences.
                val sharedPrefs = CalbedexMeManager.instance.prefs
                // Stored keys carry the "calbedex_me_" prefix. apply() writes asynchronously.
                sharedPrefs.edit().remove("calbedex_me_$key").apply()
            }
        }
    }

    /**
     * Mode 1 only. One stored value is read and passed to every child StoryFragment; children of
     * other types are skipped by the safe cast. Any exception is logged and reported rather than
     * thrown.
     */
    override fun sendStoredValue(key: String, storyId: Long) {
        when (mode) {
            1 -> {
                // make sure the storage helper is set up
                PreferenceStore
                JsonSupport.format()
                // One stored value is read and then passed, with the story id, to every child page.
                val value = PreferenceStore.getString(key)
                val fragment = owner as SliderFragment
                try {
                    // childFragmentManager throws IllegalStateException on a fragment that is not
                    // attached, so delivery is skipped entirely while the fragment is not added or
                    // is detached.
                    if (fragment.isAdded && !fragment.isDetached) {
                        val fragments = fragment.childFragmentManager.fragments
                        for (child in fragments) {
                            val page = child as? StoryFragment
                            page?.passStorageToWeb(key, value, storyId)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(fragment.logTag, e.message, e)
                    // The report carries the cached story whose id equals currentStoryId, or null
                    // if none matches. "Fragment exception storageGet" is the fallback message
                    // when the exception has none.
                    val storyItem = StoryCache.stories.firstOrNull { it.story.id == fragment.currentStoryId }
                    ExceptionReporter().reportException(e.message ?: "Fragment exception storageGet", e, storyItem)
                }
            }
        }
    }

    /**
     * Mode 1 only; in other modes the value is not stored.
     */
    override fun storeValue(key: String, value: String) {
        when (mode) {
            1 -> {
                // make sure the storage helper is set up
                PreferenceStore
                JsonSupport.format()
                PreferenceStore.putString(key, value)
            }
        }
    }

    /**
     * Mode 0 backs out whatever the payload holds. Otherwise a story closes only when the payload
     * has both "widget" and "story". For example, {"widget": 5, "story": 42} closes story 42,
     * while {"story": 42} does nothing. A non-numeric value makes getLong throw JSONException,
     * which this method does not catch.
     */
    override fun onStoryClosed(payload: JSONObject) {
        when (mode) {
            0 -> (owner as CalbedexMeHandlerActivity).onBackPressedDispatcher.onBackPressed()
            else -> {
                val widgetId = if (payload.has("widget")) payload.getLong("widget") else null
                if (widgetId != null) {
                    val storyId = if (payload.has("story")) payload.getLong("story") else null
                    if (storyId != null) {
                        (owner as SliderFragment).navigator.closeStory(storyId)
                    }
                }
            }
        }
    }

    override fun onStoryLoaded(payload: JSONObject) {
        when (mode) {
            1 -> {
                val fragment = owner as SliderFragment
                // The sound plays only for the page at the current index, and only on the first
                // ready signal. soundStarted is set after the loop even if no page matched.
                if (!fragment.soundStarted) {
                    for (page in fragment.pageViews) {
                        if (page.currentIndex == fragment.currentIndex.get()) {
                            val audioState = page.audioState
                            if (audioState != null) {
                                // Falls back to id 0 when the page has no story params or story.
                                val id = page.storyParams?.story?.id ?: 0L
                                audioState.playStorySound(id, page.webView, true)
                            }
                        }
                    }
                }
                fragment.soundStarted = true
            }
        }
    }

    /**
     * Sets the adapter's audio state to 1; onStoryUnmuted uses 2. Nothing happens when the adapter
     * has no audio state.
     */
    override fun onStoryMuted(payload: JSONObject) {
        when (mode) {
            1 -> (owner as SliderFragment).sliderAdapter.audioState?.setState(1)
        }
    }

    /**
     * A payload without "story" does nothing in either mode. The work is launched in the host's
     * lifecycleScope, so it is cancelled if that lifecycle is destroyed before it finishes.
     */
    override fun onStorySeen(payload: JSONObject) {
        when (mode) {
            0 -> {
                val storyId = if (payload.has("story")) payload.getLong("story") else null
                if (storyId != null) {
                    val activity = owner as CalbedexMeHandlerActivity
                    activity.lifecycleScope.launch {
                        activity.markStorySeen(storyId)
                    }
                }
            }
            else -> {
                val storyId = if (payload.has("story")) payload.getLong("story") else null
                val fragment = owner as SliderFragment
                if (storyId != null) {
                    fragment.lifecycleScope.launch {
                        SliderItemSelector(fragment, storyId).select()
                    }
                }
            }
        }
    }

    override fun onSlideProgress(payload: JSONObject) {
        when (mode) {
            0 -> {
                val data = if (payload.has("data")) payload.optJSONObject("data") else null
                if (data != null) {
                    val storyId = (owner as CalbedexMeHandlerActivity).storyId
                    if (storyId != null) {
                        // "current" must be an Int; mode 0 has no catch, so a missing or
                        // differently typed value throws to the caller.
                        val current = data.get("current") as Int
                        StoryPageTracker.INSTANCE.saveSlide(current, storyId.toLong())
                    }
                }
            }
            else -> {
                // Each page whose story id matches the payload's "story" gets its slide counters
                // updated and saved. Only the page at the current index, and only with TalkBack
                // on, also gets new announcements and navigation-button descriptions.
                val fragment = owner as SliderFragment
                for (page in fragment.pageViews) {
                    val currentIndex = fragment.currentIndex.get()
                    val size = fragment.sliderAdapter.items.size
                    val story = page.storyParams?.story ?: continue
                    val data = if (payload.has("data")) payload.optJSONObject("data") else null
                    if (data == null) continue
                    // The payload id must arrive as an Int. Any other type makes the cast throw,
                    // and the page is skipped.
                    val storyId = try {
                        (payload.get("story") as Int).toLong()
                    } catch (e: Exception) {
                        continue
                    }
                    if (storyId != story.id) continue
                    try {
                        // Both counters are set before any check below, so a page whose "total" is
                        // bad keeps the new current slide while the catch skips the rest.
                        page.currentSlide = data.get("current") as Int
                        page.totalSlides = data.get("total") as Int
                        val totalSlides = page.totalSlides
                        val isFirstStory = currentIndex == 0
                        val currentSlide = page.currentSlide
                        val isFirstSlide = currentSlide == 1
                        val isLastStory = currentIndex == size - 1
                        // Example with 3 stories, currentIndex 2 and slide 4 of 4: isLastStory and
                        // isLastSlide are both true, so the next container stays GONE and its
                        // description stays "Close stories".
                        val isLastSlide = currentSlide == totalSlides
                        StoryPageTracker.INSTANCE.saveSlide(currentSlide, storyId)
                        if (page.currentIndex == currentIndex) {
                            val host = page.navigatorRef?.get()
                            if (host != null && host.isTalkBackEnabled()) {
                                val view = page.view
                                if (view != null) {
                                    val slideView = view.findViewById<View>(R.id.story_slide_announcer)
                                    if (slideView != null) {
                                        // The first announcement for a page includes the story
                                        // title. After slideAnnounced flips, announcements give
                                        // only the slide numbers.
                                        if (page.slideAnnounced) {
                                            slideView.contentDescription =
                                                "Slide ${page.currentSlide} of ${page.totalSlides}"
                                        } else {
                                            val title = page.storyParams?.story?.name
                                            slideView.contentDescription =
                                                "Quick stories, $title, slide ${page.currentSlide} of ${page.totalSlides}"
                                            page.slideAnnounced = true
                                        }
                                    }
                                }
                                val previousRoot = page.view
                                var nextDescription = "Close stories"
                                // Defaults that hold for the last slide of the last story. The
                                // next button becomes visible and is relabelled in every other
                                // case.
                                var nextVisibility = View.GONE
                                if (previousRoot != null) {
                                    val previousButton = previousRoot.findViewById<AppCompatButton>(R.id.story_previous_button)
                                    if (previousButton != null) {
                                        val previousContainer = page.view?.findViewById<FrameLayout>(R.id.story_previous_container)
                                        if (previousContainer != null) {
                                            previousContainer.visibility =
                                                if (isFirstSlide && isFirstStory) View.GONE else View.VISIBLE
                                        }
                                        // On slide 1 of the first story the label is "Close
                                        // stories" and the container is hidden. On slide 1 of a
                                        // later story it is "Previous story collection", and on
                                        // any later slide "Previous slide".
                                        val previousDescription = if (isFirstSlide) {
                                            if (isFirstStory) "Close stories" else "Previous story collection"
                                        } else {
                                            "Previous slide"
                                        }
                                        val previousAction = { page.onPreviousClicked() }
                                        previousButton.contentDescription = previousDescription
                                        // A fresh delegate replaces the previous one on every
                                        // progress event, so the announced label and action follow
                                        // the latest slide position.
                                        ViewCompat.setAccessibilityDelegate(
                                            previousButton,
                                            WebViewAccessibilityDelegate(page, previousDescription, previousAction),
                                        )
                                    }
                                }
                                val nextRoot = page.view
                                if (nextRoot != null) {
                                    val nextButton = nextRoot.findViewById<AppCompatButton>(R.id.story_next_button)
                                    if (nextButton != null) {
                                        val nextContainer = page.view?.findViewById<FrameLayout>(R.id.story_next_container)
                                        if (nextContainer != null) {
                                            if (!isLastSlide || !isLastStory) {
                                                nextVisibility = View.VISIBLE
                                            }
                                            nextContainer.visibility = nextVisibility
                                        }
                                        // Last slide of a later-not-last story gives "Next story
                                        // collection"; last slide of the last story keeps "Close
                                        // stories"; any other slide gives "Next slide".
                                        if (isLastSlide) {
                                            if (!isLastStory) {
                                                nextDescription = "Next story collection"
                                            }
                                        } else {
                                            nextDescription = "Next slide"
                                        }
                                        val nextAction = { page.onNextClicked() }
                                        nextButton.contentDescription = nextDescription
                                        ViewCompat.setAccessibilityDelegate(
                                            nextButton,
                                            WebViewAccessibilityDelegate(page, nextDescription, nextAction),
                                        )
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // a malformed progress payload leaves this page unchanged
                    }
                }
            }
        }
    }

    /**
     * Mode 0 marks the story as presented in the activity. Other modes run InsertWidgetCoroutine
     * for the story; both run in the host's lifecycleScope.
     */
    override fun onStoryStarted(storyId: Long) {
        when (mode) {
            0 -> {
                val activity = owner as CalbedexMeHandlerActivity
                activity.lifecycleScope.launch {
                    activity.markStoryPresented(storyId)
                }
            }
            else -> {
                val fragment = owner as SliderFragment
                fragment.lifecycleScope.launch {
                    InsertWidgetCoroutine(storyId, fragment)()
                }
            }
        }
    }

    /**
     * Sets the adapter's audio state to 2, in mode 1 only, and does nothing when no audio state
     * exists.
     */
    override fun onStoryUnmuted(payload: JSONObject) {
        when (mode) {
            1 -> (owner as SliderFragment).sliderAdapter.audioState?.setState(2)
        }
    }
}
