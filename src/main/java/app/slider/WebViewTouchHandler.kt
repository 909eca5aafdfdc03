/*
 * Holds mutable gesture state for a StorifymeWebView and installs a StoryTouchListener on it. The
 * listener is handed this holder, the page position, both dimensions, an optional weak navigator
 * reference and three callbacks. Mode sets whether gestures start enabled and the order in which
 * width and height are passed.
 */
package app.slider

import android.view.MotionEvent
import com.calbedex.android_sdk.ui.view.StorifymeWebView
import java.lang.ref.WeakReference

class WebViewTouchHandler(val mode: Int) {

    var initialMotionEvent: MotionEvent? = null
    var touchIgnored = false
    var swipeStarted = false
    var horizontalDistance = 0f
    var verticalDistance = 0f
    var movingDown = false
    var movingRight = false
    var movingReverse = false
    var verticalSwipe = false
    var horizontalSwipe = false
    var reverseSwipe = false

    /**
     * Exposed as a plain Java field, and stays false after construction unless mode is 1.
     */
    @JvmField
    var gesturesEnabled = false
    var lastX = 0f
    var lastY = 0f
    var horizontalOffset = 0f
    var verticalOffset = 0f

    init {
        // Mode 1 starts enabled
        if (mode == 1) {
            gesturesEnabled = true
        }
    }

    /**
     * Both branches store the value alike, so mode has no effect here.
     */
    fun setEnabled(value: Boolean) {
        if (mode == 1) {
            gesturesEnabled = value
        } else {
            gesturesEnabled = value
        }
    }

    fun attachTouchListener(
        view: StorifymeWebView,
        position: Int,
        width: Float,
        height: Float,
        navigatorRef: WeakReference<StoryNavigator>?,
        onDragStart: () -> Unit,
        onSnappedBack: () -> Unit,
        onDismiss: () -> Unit
    ) {
        // Mode 0 swaps the two dimensions
        if (mode == 0) {
            // In mode 0 all three callbacks must be ControllerCallback2 instances, or these casts
            // throw ClassCastException.
            view.setOnTouchListener(
                StoryTouchListener(
                    this, position, height, view,
                    onDragStart as ControllerCallback2,
                    navigatorRef, width,
                    onDismiss as ControllerCallback2,
                    onSnappedBack as ControllerCallback2
                )
            )
        } else {
            // Any other mode passes the lambdas uncast, with width third and height seventh.
            view.setOnTouchListener(
                StoryTouchListener(
                    this, position, width, view,
                    onDragStart, navigatorRef, height,
                    onDismiss, onSnappedBack
                )
            )
        }
    }
}
