/*
 * Binds the displayed StoryItem2 list to StoryItem views and picks how each item reacts to input.
 * With the press animation turned off, or with any accessibility service enabled, an item gets a
 * plain click listener. Otherwise it gets touch and key listeners that receive the adapter, so
 * they can use its touch and flag fields. setStories swaps the data. animatePress plays the tap:
 * it runs the item action on the main thread, shrinks and restores the view, and clears the tint
 * and isAnimating 800 ms later.
 */
package app.stories2

import android.accessibilityservice.AccessibilityServiceInfo
import androidx.recyclerview.widget.RecyclerView
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import app.config.ThemeSettings
import app.share.ReferralStore
import kotlinx.coroutines.SupervisorJob
import com.calbedex.android_sdk.ui.view.StoryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.story.StoryItem2
import app.measurement.MeasurementCallback
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class StoriesAdapter(
    val markSeen: MeasurementCallback,
    val callbacks: StoryClickHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * SupervisorJob keeps one failed press coroutine from cancelling the others launched on this
     * scope.
     */
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * animatePress sets this back to false 800 ms after each press.
     */
    val isAnimating = AtomicBoolean(false)
    /**
     * stories backs getItemCount and binding; allStories holds every loaded item, even those not
     * displayed.
     */
    var storyIds = LongArray(0)
    val stories = ArrayList<StoryItem2>()
    val allStories = ArrayList<StoryItem2>()

    var itemHeight: Int? = null
    var config: ReferralStore? = null

    var touchStartX: Float = 0f
    var touchStartY: Float = 0f
    var touchLastX: Float = 0f
    var touchLastY: Float = 0f

    var pressCancelled = false
    var widgetLayout = WidgetLayout.DYNAMIC

    override fun getItemCount(): Int = stories.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holds because onCreateViewHolder only ever creates StoryViewHolder.
        holder as StoryViewHolder
        val story = stories[position]
        // A recycled holder may still be marked busy from its last binding, so the flag is reset
        // on every bind.
        holder.setBusy(false)
        val storyItem = holder.itemView as StoryItem
        storyItem.bindStory(
            config,
            story,
            widgetLayout,
            itemHeight,
            position, stories.size
        )
        if (storyItem is StoryItem) {
            // With no config, or no setting, the value is null, and null counts as enabled: only
            // an explicit false gives plain clicks.
            val themeSettings = config?.let { it.secondary as ThemeSettings }
            val pressAnimationEnabled = themeSettings?.pressAnimationEnabled
            // Plain click handling when the press animation is switched off or an accessibility service is running
            if (pressAnimationEnabled == false || storyItem.context.getSystemService(Context.ACCESSIBILITY_SERVICE).let {
                    it as AccessibilityManager
                }.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                    .isNotEmpty()
            ) {
                storyItem.isClickable = true
                storyItem.isFocusable = true
                storyItem.isFocusableInTouchMode = false
                storyItem.setOnClickListener(
                    OnItemClickListener(
                        this@StoriesAdapter,
                        story,
                        position,
                        storyItem
                    )
                )
            } else {
                // On this path the item does not handle clicks itself: touches on the circle image
                // and key events go to the listeners instead.
                storyItem.isClickable = false
                storyItem.setOnKeyListener(OnItemKeyListener(this@StoriesAdapter, story, position, storyItem))
                storyItem.circleImageView.setOnTouchListener(
                    OnItemTouchListener(
                        storyItem,
                        story,
                        holder,
                        this@StoriesAdapter
                    )
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every item view is a new StoryItem; its content is set later in onBindViewHolder.
        return StoryViewHolder(StoryItem(parent.context))
    }

    /**
     * Replaces both lists wholesale; a null displayed list leaves stories empty. The callback runs
     * after the lists are filled.
     */
    fun setStories(
        storyIds: LongArray,
        displayed: List<StoryItem2>?,
        loaded: List<StoryItem2>,
        callback: () -> Unit
    ) {
        this.storyIds = storyIds
        stories.clear()
        allStories.clear()
        allStories.addAll(loaded)
        if (displayed != null) {
            stories.addAll(displayed)
        }
        // setStories sends no change notification itself; WidgetAction action 0 calls
        // notifyDataSetChanged.
        callback.invoke()
    }

    companion object {

        @JvmStatic
        fun animatePress(
            view: View,
            story: StoryItem2,
            holder: StoryViewHolder,
            adapter: StoriesAdapter
        ) {
            adapter.scope.launch {
                // Runs on the main thread. The position is read at this moment and is NO_POSITION
                // if the holder is no longer bound.
                withContext(Dispatchers.Main) {
                    ItemTapAction(adapter, story, holder.bindingAdapterPosition, view)
                }

                // Matches the 800 ms tint reset posted below, so the flag and the tint are
                // released together.
                delay(800)

                adapter.isAnimating.set(false)
            }
            Handler(Looper.getMainLooper()).postDelayed({ (view as StoryItem).resetColorFilter() }, 800)
            // Falls back to 200 ms when the config or the setting is missing.
            val duration =
                adapter.config?.let { (it.secondary as ThemeSettings).pressAnimationDuration?.toLong() } ?: 200L
            // Shrinks to 95%, then ScaleUpListener brings the view back to full size.
            val scaleDownX = PropertyValuesHolder.ofFloat("scaleX", 0.95f)
            val scaleDownY = PropertyValuesHolder.ofFloat("scaleY", 0.95f)
            val scaleDown = ObjectAnimator.ofPropertyValuesHolder(view, scaleDownX, scaleDownY)
            scaleDown.duration = duration / 2
            scaleDown.addListener(ScaleUpListener(view, duration))
            scaleDown.start()
        }
    }
}
