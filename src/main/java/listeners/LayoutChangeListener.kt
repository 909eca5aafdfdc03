/*
 * Runs the widget's retryAction, deferred until its next layout pass.
 */
package listeners

import android.view.ViewTreeObserver
import app.stories2.StoriesView

/**
 * Kind 4: after the next layout of the widget, runs its pending retryAction once and unregisters itself.
 */
class LayoutChangeListener(private val widget: StoriesView, private val kind: Int) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        widget.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val action = widget.retryAction
        // retryAction is cleared before it is invoked, so an action that sets a new retryAction
        // keeps it.
        widget.retryAction = null
        action?.invoke()
    }
}
