/*
 * Scroll listener that LayoutListener mode 0 adds when the target view was off screen. Each scroll
 * reruns the same on-screen test. Once the view is on screen, it sets the owner visible, marks the
 * campaign rendered and removes both itself and the layout listener, so the campaign is marked
 * only once.
 */
package app.inline

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

internal class ScrollListener(
    val view: View,
    val owner: PropertyProcessor,
    val campaignId: String,
    val scrollListenerRef: Ref.ObjectRef<Any?>,
    val layoutListener: LayoutListener
) : ViewTreeObserver.OnScrollChangedListener {
    override fun onScrollChanged() {
        val rect = Rect()
        val globalVisibleRect = view.getGlobalVisibleRect(rect)
        val screenRect =
            Rect(
                0,
                0,
                view.resources.displayMetrics.widthPixels,
                view.resources.displayMetrics.heightPixels
            )
        // Once the view is on screen, record it and stop listening.
        if (globalVisibleRect && rect.intersect(screenRect)) {
            owner.visible = true
            owner.markRendered(campaignId, true)
            // The ref holds this same instance, since LayoutListener set it before registering the
            // listener.
            view.viewTreeObserver.removeOnScrollChangedListener(scrollListenerRef.element as ViewTreeObserver.OnScrollChangedListener)
            view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        }
    }
}
