/*
 * Global layout listener with two modes, where the mode decides how holder, payload and extra are
 * cast. In mode 0 each layout pass checks whether the target view overlaps the screen. If it does,
 * the campaign is marked rendered and the listener removes itself. If not, a single ScrollListener
 * is added to repeat the check on scroll. In the other mode the listener waits until the header
 * StoryView is laid out. It then tracks the campaign, calls onVisible on the story view, removes
 * itself and clears the story view's reference to it.
 */
package app.inline

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import model.CampaignData
import app.story.StoryView
import app.tracking.CampaignRegistry
import app.util.ViewUtils
import com.webengage.sdk.android.Logger
import kotlin.jvm.internal.Ref

internal class LayoutListener(
    private val holder: Any,
    private val payload: Any,
    private val extra: Any,
    private val mode: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    // The scroll listener added on the first pass that found the view off screen; later passes add none.
    private var scrollListener: Any? = null

    override fun onGlobalLayout() {
        when (mode) {
            0 -> {
                val view = payload as View
                val rect = Rect()
                // This returns false when the view is fully clipped, and otherwise fills rect with
                // the visible part in global coordinates.
                val globalVisibleRect = view.getGlobalVisibleRect(rect)
                val screenRect =
                    Rect(
                        0,
                        0,
                        view.resources.displayMetrics.widthPixels,
                        view.resources.displayMetrics.heightPixels
                    )
                // intersect needs a non-empty overlap. On a screen 2340 pixels tall, a rect whose
                // top is 2400 gives false.
                val visible = globalVisibleRect && rect.intersect(screenRect)
                val processor = holder as PropertyProcessor
                processor.visible = visible
                val cid = extra as String
                Logger.d("WebEngage-Inline", "onGlobalLayout: $cid ${processor.visible}")
                if (processor.visible) {
                    processor.markRendered(cid, true)
                    // A dead observer throws IllegalStateException on removal, so the check guards
                    // the call.
                    if (view.viewTreeObserver.isAlive) {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                } else if (view.viewTreeObserver != null && view.viewTreeObserver.isAlive) {
                    // Not visible yet: wait for scrolling to bring the view on screen.
                    if (scrollListener != null) return
                    // The ObjectRef lets ScrollListener later remove the exact instance that was
                    // registered here.
                    val ref = Ref.ObjectRef<Any?>()
                    ref.element = ScrollListener(
                        view,
                        holder as PropertyProcessor,
                        cid,
                        ref,
                        this
                    )
                    // Storing the listener makes the early return above skip later passes, so at
                    // most one scroll listener is added.
                    scrollListener = ref.element
                    view.viewTreeObserver.addOnScrollChangedListener(ref.element as ViewTreeObserver.OnScrollChangedListener)
                } else {
                    val tvi = processor.targetViewIdentifier
                    Logger.e(
                        "WebEngage-Inline",
                        "Target view onViewAttachedToWindow not alive for $tvi"
                    )
                }
            }

            else -> {
                val headerView = holder as StoryView
                // Passes that come before layout do nothing and leave the listener registered.
                if (ViewUtils.isLaidOut(headerView)) {
                    val campaignData = payload as CampaignData
                    campaignData.setListener(null)
                    // The impression is tracked once, because the listener removes itself in the
                    // same pass.
                    CampaignRegistry.track(
                        campaignData.variationId,
                        campaignData.targetViewId
                    )
                    val storyView = extra as StoryView
                    storyView.onVisible()
                    val viewTreeObserver = headerView.viewTreeObserver
                    viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    storyView.layoutListener = null
                }
            }
        }
    }
}
