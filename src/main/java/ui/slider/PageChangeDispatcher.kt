/*
 * Turns ViewPager2 page events into story-slider state, list fan-out or lifecycle updates. In the
 * slider case, onPageSelected writes the new index and the current story id and may request more
 * stories. The following onPageScrollStateChanged compares that index with lastPosition, tells the
 * web view of the story left behind, then resumes the current story once scrolling settles to
 * idle. Both methods share currentIndex, lastPosition and each story fragment's scrollState, so
 * selection is expected to run before the state change that follows it.
 */
package ui.slider

import android.util.Log
import app.ads.AdType
import app.bridge.StoryPaging
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
import app.measurement.MeasurementCallback
import androidx.viewpager2.adapter.FragmentMaxLifecycleEnforcer
import app.report.ExceptionReporter
import app.slider.EvaluateCallback
import app.slider.StoryCache
import app.slider.SliderFragment
import app.slider.StoryFragment
import java.util.ConcurrentModificationException

/**
 * Page change callback whose behaviour depends on [kind]:
 * 0 syncs a [FragmentMaxLifecycleEnforcer], 1 dispatches to a list of callbacks,
 * any other value drives a [SliderFragment].
 */
@Suppress("UNCHECKED_CAST")
class PageChangeDispatcher(val target: Any, val kind: Int) : OnPageChangeCallback() {

    /**
     * The no-arg form starts with an empty callback list of initial capacity 3 and kind 1, so it
     * acts as a fan-out composite.
     */
    constructor() : this(ArrayList<OnPageChangeCallback>(3), 1)

    override fun onPageSelected(position: Int) {
        when (kind) {
            0 -> (target as FragmentMaxLifecycleEnforcer).updateFragmentMaxLifecycle(false)
            1 -> {
                try {
                    // Iterates the live list. If a callback adds to it or removes from it
                    // mid-loop, the iterator throws ConcurrentModificationException, which is
                    // rethrown below as IllegalStateException with the cause kept.
                    for (callback in target as ArrayList<OnPageChangeCallback>) {
                        callback.onPageSelected(position)
                    }
                } catch (e: ConcurrentModificationException) {
                    throw IllegalStateException("Adding and removing callbacks during " +
                            "dispatch to callbacks is not supported", e)
                }
            }
            else -> {
                val fragment = target as SliderFragment
                // Stored first, so the scroll-state change that follows reads this index as
                // current.
                fragment.currentIndex.set(position)
                val adapter = fragment.viewPager2.adapter
                // Two pages before the end: ask for more stories
                if (adapter != null && adapter.itemCount - 1 - position == 2) {
                    // The check uses exact equality, so with 10 items only position 7 (10 - 1 - 7
                    // = 2) triggers a load, and jumping past it skips the load. The completion
                    // callback is set before the load is invoked.
                    StoryPaging.onMoreStoriesLoaded = MeasurementCallback(fragment, 7)
                    // When no loader is set, nothing is requested, but the callback above stays
                    // assigned.
                    StoryPaging.loadMoreStories?.invoke()
                }
                val stories = StoryCache.stories
                // Indexes the shared cache by page position, which assumes the cache and the
                // adapter hold stories in the same order. A position past the cache's end throws.
                val story = StoryCache.stories[position]
                if (fragment.adsEnabled) {
                    if (story.story.storyType == AdType.DEFAULT) {
                        var index = position
                        while (-1 < index) {
                            val type = stories[index].story.storyType
                            index--
                        }
                    }
                }
                // Recorded so the error report in onPageScrollStateChanged can find the current
                // story by id.
                fragment.currentStoryId = story.story.id
            }
        }
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int,
    ) {
        // Only the composite forwards scroll offsets; every other kind ignores them.
        when (kind) {
            1 -> {
                try {
                    for (callback in target as ArrayList<OnPageChangeCallback>) {
                        callback.onPageScrolled(position, positionOffset, positionOffsetPixels)
                    }
                } catch (e: ConcurrentModificationException) {
                    throw IllegalStateException("Adding and removing callbacks during " +
                            "dispatch to callbacks is not supported", e)
                }
            }
            else -> return
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        when (kind) {
            // The state value is not used; any scroll state change triggers the same update as a
            // selection.
            0 -> (target as FragmentMaxLifecycleEnforcer).updateFragmentMaxLifecycle(false)
            1 -> {
                try {
                    for (callback in target as ArrayList<OnPageChangeCallback>) {
                        callback.onPageScrollStateChanged(state)
                    }
                } catch (e: ConcurrentModificationException) {
                    throw IllegalStateException("Adding and removing callbacks during " +
                            "dispatch to callbacks is not supported", e)
                }
            }
            else -> {
                val fragment = target as SliderFragment
                // This is the index written by the latest onPageSelected.
                val current = fragment.currentIndex.get()
                val last = fragment.lastPosition
                // lastPosition is null before the first state change, so nothing is notified then.
                if (last != null) {
                    // Tell the story that was left that the page changed
                    if (last != current && fragment.isAdded && !fragment.isDetached) {
                        // The isAdded and not-detached checks above keep childFragmentManager from
                        // being read on a fragment with no host, where it would throw.
                        try {
                            for (child in fragment.childFragmentManager.fragments) {
                                val storyFragment = child as? StoryFragment
                                // Only the child showing the page that was left is flagged and has
                                // its web view run the storyChanged helper; the result goes to
                                // EvaluateCallback(1).
                                if (storyFragment != null && storyFragment.currentIndex == last) {
                                    storyFragment.storyChanged = true
                                    storyFragment.webView.evaluateJavascript(
                                        "window.storifyme.helpers.storyChanged()",
                                        EvaluateCallback(1)
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            // Failures are logged and reported, not rethrown, so lastPosition and
                            // scroll states below are still updated.
                            Log.e(fragment.logTag, e.message, e)
                            // Looks up the story by the id saved in onPageSelected so the report
                            // carries it; this is null when no cached story matches.
                            val story = StoryCache.stories
                                .firstOrNull { it.story.id == fragment.currentStoryId }
                            ExceptionReporter().reportException(
                                e.message ?: "Fragment exception onPageScrollStateChanged",
                                e,
                                story
                            )
                        }
                    }
                }
                // Updated on every call, even after a failure, so the next change compares against
                // this page.
                fragment.lastPosition = current
                for (storyFragment in fragment.pageViews) {
                    if (storyFragment.currentIndex == current) {
                        // Resumes only on the move from settling (2) to idle (0) on a resumed
                        // fragment. A drag released straight to idle (1 to 0) does not resume.
                        if (storyFragment.scrollState == 2 && state == 0 && storyFragment.isResumed) {
                            storyFragment.resumeStoryWithControls(null)
                        }
                        // Saved per fragment so the next call can detect the 2-to-0 move;
                        // fragments at other indices keep their old state.
                        storyFragment.scrollState = state
                    }
                }
            }
        }
    }
}
