/*
 * Shows the widget, then requests layout on its inner RecyclerView, when one is found, and on the
 * widget itself.
 */
package app.story

import android.view.View
import app.stories.StoriesPlatformView
import app.stories2.StoriesView

/** A delayed relayout of a measured widget ([step] 1–3); it also makes a dynamic-height widget visible again. */
class WidgetRelayoutTask(
    private val platformView: StoriesPlatformView,
    private val storiesView: StoriesView,
    private val step: Int,
) : Runnable {
    override fun run() {
        StoriesPlatformView.setViewAlpha(platformView, storiesView, View.VISIBLE)
        // With no RecyclerView found, only the widget relayouts.
        StoriesPlatformView.findRecyclerView(storiesView)?.requestLayout()
        storiesView.requestLayout()
    }
}
