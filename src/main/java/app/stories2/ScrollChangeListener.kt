package app.stories2

import android.view.View
import androidx.core.view.ScrollingView
import app.sdk.SdkManager

class ScrollChangeListener(val widget: StoriesView) : View.OnScrollChangeListener {
    override fun onScrollChange(
        view: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // Navigation buttons are refreshed on every scroll, whether or not a notification
        // controller is set.
        widget.updateNavigationButtons()

        if (SdkManager.instance.notificationController != null) {
            view as ScrollingView
            widget.getWidgetId()
        }
    }
}
