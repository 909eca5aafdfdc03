package app.stories2

import android.view.View
import androidx.core.view.ScrollingView
import androidx.recyclerview.widget.RecyclerView
import calbedex.sdk.CalbedexMeManager

class ScrollChangeListener(val widget: StoriesView, val kind: Int = 0) : RecyclerView.OnScrollListener(), View.OnScrollChangeListener {
    override fun onScrollChange(
        view: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // Navigation buttons are refreshed on every scroll, whether or not a notification
        // controller is set.
        widget.updateSwipeButtonsVisibility()

        if (CalbedexMeManager.instance.notificationController != null) {
            view as ScrollingView
            widget.getWidgetId()
        }
    }

    /**
     * Kind 1 (the recycler's scroll listener): once a user scroll reaches the end of the list, the
     * next page loads, unless a load is running or the last page is already shown.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        widget.updateSwipeButtonsVisibility()
        if ((dx != 0 || dy != 0) && !recyclerView.canScrollHorizontally(1) && !recyclerView.canScrollVertically(1) &&
            !widget.loaded && !widget.isInitialized
        ) {
            widget.startLoading(widget.displayState + 1)
        }
    }
}
