/*
 * Runs the story pager inside the activity held in viewerActivity and connects it to the SDK
 * singleton and to the system accessibility service. onCreate runs first. If the SDK is not
 * initialized, it closes the viewer; otherwise it registers the accessibility listener, builds
 * SliderAdapter and installs the SDK listeners once. onCreateView then inflates the pager, hooks
 * up the page-change and gesture listeners and asks for stories, which only load once stateBundle
 * holds arguments. onDestroyView and onDestroy undo those registrations, and the companion helpers
 * reset drag state and splice spaced items into a story list.
 */
package app.slider

import android.annotation.SuppressLint
import android.content.Context
import android.gesture.GestureOverlayView
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.model.AdsConfigEntity
import app.repository.StoriesRepository
import app.bridge.StoryPaging
import app.story.StoryItem2
import app.viewer.StoryViewerListener
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import kotlinx.coroutines.launch
import calbedex.sdk.CalbedexMeManager
import ui.slider.PageChangeDispatcher
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

@SuppressLint("ClickableViewAccessibility")
class SliderFragment : Fragment(),
    AccessibilityManager.AccessibilityStateChangeListener {

    var queryParams: String? = null

    lateinit var viewPager2: ViewPager2
    internal var viewerActivity: StoryViewerActivity? = null
    val logTag = "StoryViewer"
    var markAsSeen = false
    lateinit var storiesRepository: StoriesRepository
    lateinit var sliderAdapter: SliderAdapter
    val currentIndex = AtomicInteger(-1)
    val navigator = StoryNavigator(this)
    /**
     * Story pages that onAccessibilityStateChanged and resetDragState walk over, one call per
     * entry.
     */
    val pageViews = ArrayList<StoryFragment>()
    var accessibilityManager: AccessibilityManager? = null
    var keyPressHandled = false
    var soundStarted = false
    var currentStoryId = -1L
    var lastPosition: Int? = null
    /**
     * While this bundle is empty, updateStories does nothing.
     */
    var stateBundle = Bundle()
    /**
     * resetDragState clears this on ACTION_UP or ACTION_CANCEL.
     */
    var isDragging: Boolean = false
    val bridge = JavaScriptBridge(this, 1)
    val pageChangeCallback = PageChangeDispatcher(this, 2)
    var experienceType: Int = 0
    /**
     * Keeps onCreate from installing the SDK listeners a second time.
     */
    var listening: Boolean = false
    /**
     * When true, closeViewer skips the fragment transaction and only finishes the activity.
     */
    var popBackStack: Boolean = false
    var adsEnabled: Boolean = false
    var behaviour = SliderBehaviour.DEFAULT

    fun updateStories(fresh: Boolean) {
        // Loading needs saved arguments and an inflated pager
        if (stateBundle.isEmpty || !::viewPager2.isInitialized) {
            return
        }
        // lifecycleScope cancels the coroutine when the fragment's lifecycle is destroyed.
        lifecycleScope.launch { launchStorySlider(fresh) }
    }

    /**
     * Can run from onCreate before any view exists. Any exception from the transaction or the
     * activity is logged, not rethrown.
     */
    fun closeViewer() {
        try {
            if (!popBackStack) {
                val transaction = parentFragmentManager.beginTransaction()
                transaction.remove(this)
                transaction.commit()
            }
            val viewer = viewerActivity
            // The activity's back-reference is cleared before the finishing transition starts.
            viewer?.sliderFragment = null
            viewer?.supportFinishAfterTransition()
        } catch (e: Exception) {
            Log.e(logTag, e.message, e)
        }
    }

    override fun onAccessibilityStateChanged(enabled: Boolean) {
        // Pages get the accessible layout only if the system reports accessibility on and the
        // navigator also reports TalkBack.
        val accessibility = enabled && navigator.isTalkBackEnabled()
        pageViews.forEach { it.updateViewVisibility(accessibility) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an initialized SDK, the accessibility listener, the adapter and the SDK hooks
        // are never set up, so sliderAdapter stays uninitialized.
        if (CalbedexMeManager.isSdkInitialized) {
            val manager = requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE)
            accessibilityManager = manager as AccessibilityManager
            accessibilityManager?.addAccessibilityStateChangeListener(this)
            sliderAdapter = SliderAdapter(
                this,
                WeakReference(navigator)
            )
            // Register the viewer with the SDK only once
            if (CalbedexMeManager.isSdkInitialized && !listening) {
                CalbedexMeManager.instance.storyViewerListener = StoryViewerListener(this)
                CalbedexMeManager.instance.sessionCallback = ControllerCallback(this, 1)
                listening = true
            }
        } else {
            closeViewer()
        }
    }

    companion object {
        @JvmStatic
        fun SliderFragment.resetDragState(event: MotionEvent?) {
            val action = event?.action
            if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) && isDragging) {
                isDragging = false
                viewPager2.isUserInputEnabled = true
                pageViews.forEach { it.touchHandler?.setEnabled(true) }
            }
        }

        // Inserts items every `frequency` positions starting at `startAdsAt`, up to `maxCount` items
        @JvmStatic
        internal fun SliderFragment.insertSpacedItems(
            target: ArrayList<StoryItem2>,
            items: Array<StoryItem2>,
            config: AdsConfigEntity
        ) {
            val length = items.size
            for (index in 0 until length) {
                val item = items[index]
                // Positions are counted against target after the earlier inserts. With startAdsAt
                // 2, frequency 3, maxCount 2, a target of 5 and 3 items: item 0 goes to 2 (size
                // 6), item 1 goes to 5 (size 7), and item 2 stops at maxCount.
                val position = config.startAdsAt + index * config.frequency
                // A position equal to the size appends. Any larger position would throw from add,
                // so the loop stops there.
                if (target.size < position) {
                    break
                }
                if (index >= config.maxCount) {
                    break
                }
                target.add(position, item)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is not attached here, because the fragment manager attaches the returned view
        // to the container.
        val view: View = inflater.inflate(app.R.layout.fragment_slider, container, false)
        view.setBackgroundColor(CalbedexMeManager.instance.defaultColor)
        viewPager2 = view.findViewById<ViewPager2>(app.R.id.viewPager)!!.apply {
            // Keeps one neighbouring page on each side created.
            offscreenPageLimit = 1
        }
        // onDestroyView unregisters this callback.
        viewPager2.registerOnPageChangeCallback(pageChangeCallback)
        // The pager's inner RecyclerView must not take focus or nested scrolling
        (viewPager2.children.firstOrNull { it is RecyclerView } as? RecyclerView)?.apply {
            isFocusable = false
            isNestedScrollingEnabled = false
        }
        val gestureOverlay = view.findViewById<GestureOverlayView>(app.R.id.gestureOverlay)!!
        gestureOverlay.addOnGestureListener(SliderGestureListener(this))
        // Runs after viewPager2 is assigned, so updateStories's isInitialized check passes.
        updateStories(false)
        return view
    }

    override fun onDestroyView() {
        // The shared StoryPaging hooks are cleared along with this view.
        StoryPaging.loadMoreStories = null
        StoryPaging.onMoreStoriesLoaded = null
        // This check avoids an UninitializedPropertyAccessException if the pager was never
        // assigned.
        if (::viewPager2.isInitialized) {
            viewPager2.unregisterOnPageChangeCallback(pageChangeCallback)
            // Detaching the adapter makes the RecyclerView release its page views.
            viewPager2.adapter = null
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Set once when the fragment is made, so they are released only when it goes, not with each of its views.
        viewerActivity = null
        // Matches the registration in onCreate.
        accessibilityManager?.removeAccessibilityStateChangeListener(this)
        if (CalbedexMeManager.isSdkInitialized) {
            // Clears the two SDK listeners that onCreate installed.
            CalbedexMeManager.instance.sessionCallback = null
            CalbedexMeManager.instance.storyViewerListener = null
        }
        super.onDestroy()
    }
}
