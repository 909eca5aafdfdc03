/*
 * Scroll listener that marks its AnalyticsTracker owner visible once the container's on-screen
 * rectangle overlaps the display bounds. At that point it reports the owner's targetViewIdentifier
 * through WEPersonalization.trackCGEvents and detaches. The listener to remove arrives in a Ref
 * holder, so the caller can store this instance in the holder after constructing it.
 */
package app.inline

import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.webengage.personalization.WEPersonalization

import kotlin.jvm.internal.Ref

class ScrollVisibilityListener(
    owner: AnalyticsTracker,
    container: ViewGroup,
    scrollListener: Ref.ObjectRef<ViewTreeObserver.OnScrollChangedListener>
) :
    ViewTreeObserver.OnScrollChangedListener {
    private val owner: AnalyticsTracker
    private val container: ViewGroup
    private val scrollListener: Ref.ObjectRef<ViewTreeObserver.OnScrollChangedListener>

    init {
        this.owner = owner
        this.container = container
        this.scrollListener = scrollListener
    }

    override fun onScrollChanged() {
        val visibleRect = Rect()
        // getGlobalVisibleRect returns false when no part of the container is visible, and in that
        // case the owner is marked not visible.
        val isVisiblePartially = container.getGlobalVisibleRect(visibleRect)

        // Display bounds in pixels with the origin at the top-left corner, matching the global
        // coordinates of visibleRect.
        val screenRect = Rect(
            0, 0, container.resources.displayMetrics.widthPixels, container.resources.displayMetrics.heightPixels
        )

        // intersect also clips visibleRect. Visible requires overlap with the display bounds.
        owner.visible = isVisiblePartially && visibleRect.intersect(screenRect)
        /*once any part of the view is on screen, record the view and remove the listener*/
        if (owner.visible) {
            WEPersonalization.Companion.get().trackCGEvents(owner.targetViewIdentifier)
            // Removal goes through the holder's element, so it detaches this listener only if the
            // caller stored this instance there. Until then, each scroll with the view on screen
            // reports again.
            container.getViewTreeObserver().removeOnScrollChangedListener(scrollListener.element)
        }
    }
}
