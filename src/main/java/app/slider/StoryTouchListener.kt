/*
 * Turns touches on a story web view into a damped drag. The view either dismisses the story or
 * springs back. ACTION_DOWN records the start point and resets the WebViewTouchHandler fields.
 * Each ACTION_MOVE measures from that start, locks an axis, moves the view by the damped offset,
 * and on its first real movement fires onDragStart and disables the navigator's swipe. On release,
 * a barely moved touch replays the saved DOWN event as a tap; a long enough drag still moving
 * outward calls onDismiss; anything else animates back over 75 ms and triggers onSnappedBack
 * through a delayed end listener. Gesture state lives in touchHandler between events, so each
 * gesture must start with ACTION_DOWN.
 */
package app.slider

import android.animation.ObjectAnimator
import android.view.MotionEvent
import android.view.View
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import com.calbedex.android_sdk.ui.view.StorifymeWebView
import java.lang.ref.WeakReference

/**
 * Drags the story web view with a damped offset and, on release, either completes the swipe
 * or animates the view back.
 * Variant 0: downward drag on the first page, upward drag on the last page, otherwise rightward drag.
 * Variant 1: rightward drag on the first page, leftward drag on the last page, otherwise downward drag.
 */
class StoryTouchListener private constructor(
    private val variant: Int,
    private val touchHandler: WebViewTouchHandler,
    private val position: Int,
    private val threshold: Float,
    private val webView: StorifymeWebView,
    private val onDragStart: () -> Unit,
    private val navigatorRef: WeakReference<StoryNavigator>?,
    private val distanceLimit: Float,
    private val onDismiss: () -> Unit,
    private val onSnappedBack: () -> Unit
) : View.OnTouchListener {

    /**
     * Builds variant 1. Its release handling passes onSnappedBack to DelayedAnimationEndListener as
     * a plain function.
     */
    constructor(
        touchHandler: WebViewTouchHandler,
        position: Int,
        threshold: Float,
        webView: StorifymeWebView,
        onDragStart: () -> Unit,
        navigatorRef: WeakReference<StoryNavigator>?,
        distanceLimit: Float,
        onDismiss: () -> Unit,
        onSnappedBack: () -> Unit
    ) : this(1, touchHandler, position, threshold, webView, onDragStart, navigatorRef, distanceLimit, onDismiss, onSnappedBack)

    /**
     * Builds variant 0. Only this constructor creates variant 0, and variant 0 casts onSnappedBack
     * back to ControllerCallback2 on release, so that cast always holds.
     */
    constructor(
        touchHandler: WebViewTouchHandler,
        position: Int,
        threshold: Float,
        webView: StorifymeWebView,
        onDragStart: ControllerCallback2,
        navigatorRef: WeakReference<StoryNavigator>?,
        distanceLimit: Float,
        onDismiss: ControllerCallback2,
        onSnappedBack: ControllerCallback2
    ) : this(0, touchHandler, position, threshold, webView, onDragStart, navigatorRef, distanceLimit, onDismiss, onSnappedBack)

    /**
     * Returning true consumes the event. Returning false lets the web view handle it too, which is
     * how taps and unclaimed moves reach the page.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (variant) {
            0 -> {
                // With gestures off, the five listed actions pass through to the web view and any
                // other action is consumed.
                if (!touchHandler.gesturesEnabled) {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN,
                        MotionEvent.ACTION_MOVE,
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_OUTSIDE -> return false
                    }
                    return true
                }

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Touches at the very top edge are left to the system
                        if (event.y < 20f) {
                            // touchIgnored makes the later MOVE events and the UP of this gesture
                            // return at once. UP or CANCEL clears the flag.
                            touchHandler.touchIgnored = true
                            return true
                        }
                        // lastX and lastY are not updated during MOVE, so every distance in this
                        // gesture is measured from the DOWN point.
                        touchHandler.lastX = event.rawX
                        touchHandler.lastY = event.rawY
                        // The framework recycles the event passed in, so a copy is kept to replay
                        // as a tap on release.
                        touchHandler.initialMotionEvent = MotionEvent.obtain(event)
                        touchHandler.horizontalDistance = 0f
                        touchHandler.verticalDistance = 0f
                        touchHandler.verticalOffset = 0f
                        touchHandler.horizontalOffset = 0f
                        touchHandler.swipeStarted = false
                        touchHandler.movingDown = false
                        touchHandler.verticalSwipe = false
                        touchHandler.movingRight = false
                        touchHandler.horizontalSwipe = false
                        touchHandler.movingReverse = false
                        touchHandler.reverseSwipe = false
                        // Returning false lets the web view also receive the DOWN.
                        return false
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (touchHandler.touchIgnored) return true
                        // Vertical tracking runs only until a horizontal swipe has been locked.
                        if (!touchHandler.horizontalSwipe) {
                            val previousDistance = touchHandler.verticalDistance
                            val deltaX = Math.abs(event.rawX - touchHandler.lastX)
                            if (position == 0) {
                                // Upward movement on the first page clamps to 0, so only a
                                // downward drag moves the view.
                                val distance = Math.max(event.rawY - touchHandler.lastY, 0f)
                                touchHandler.verticalDistance = distance
                                touchHandler.movingDown = distance > previousDistance
                                // The offset is d·0.4·exp(−1.5·d/threshold). With threshold 1000
                                // and d 500, it is 200·0.472 ≈ 94 px. The curve peaks at d =
                                // threshold/1.5 (about 0.098·threshold) and shrinks after that, so
                                // a longer drag moves the view less.
                                touchHandler.verticalOffset = distance * 0.4f * Math.exp(
                                    ((distance / threshold * -1.5f).toDouble())
                                ).toFloat()
                                val offset = touchHandler.verticalOffset
                                // The axis locks when sideways travel is under 0.7 of the vertical
                                // distance; for example, 30/100 locks. With a vertical distance of
                                // 0, the float division gives Infinity or NaN, both fail the test.
                                // Once verticalSwipe is set, it stays locked for the gesture.
                                if (touchHandler.verticalSwipe || deltaX / touchHandler.verticalDistance < 0.7) {
                                    touchHandler.verticalSwipe = true
                                    webView.setTranslationY(offset)
                                    // swipeStarted makes onDragStart and disableSwipe run once per
                                    // gesture, on the first move with a positive offset.
                                    if (!touchHandler.swipeStarted && touchHandler.verticalOffset > 0f) {
                                        touchHandler.swipeStarted = true
                                        onDragStart()
                                        navigatorRef?.get()?.disableSwipe()
                                    }
                                    // The move is consumed only while the view is actually
                                    // displaced.
                                    return touchHandler.verticalOffset > 0f
                                }
                            } else if (navigatorRef != null) {
                                val navigator = navigatorRef.get()
                                if (navigator != null &&
                                    position == navigator.host.sliderAdapter.items.size - 1
                                ) {
                                    // On the last page, only upward travel counts, measured as a
                                    // positive distance.
                                    val distance = Math.max(touchHandler.lastY - event.rawY, 0f)
                                    touchHandler.verticalDistance = distance
                                    touchHandler.movingReverse = distance > previousDistance
                                    touchHandler.verticalOffset = distance * 0.4f * Math.exp(
                                        ((distance / threshold * -1.5f).toDouble())
                                    ).toFloat()
                                    val offset = touchHandler.verticalOffset
                                    if (touchHandler.reverseSwipe || deltaX / touchHandler.verticalDistance < 0.7) {
                                        touchHandler.reverseSwipe = true
                                        // A negative translation lifts the view to follow the
                                        // upward drag.
                                        webView.setTranslationY(-offset)
                                        if (!touchHandler.swipeStarted && touchHandler.verticalOffset > 0f) {
                                            touchHandler.swipeStarted = true
                                            onDragStart()
                                            navigatorRef.get()?.disableSwipe()
                                        }
                                        return touchHandler.verticalOffset > 0f
                                    }
                                }
                            }
                        }
                        // The rightward check runs when there is no vertical lock and the last
                        // move was not growing upward on the last page. Its damping uses
                        // distanceLimit instead of threshold.
                        if (!touchHandler.verticalSwipe && !touchHandler.movingReverse) {
                            val previousDistance = touchHandler.horizontalDistance
                            // Leftward movement clamps to 0.
                            val distance = Math.max(event.rawX - touchHandler.lastX, 0f)
                            touchHandler.horizontalDistance = distance
                            touchHandler.movingRight = distance > previousDistance
                            touchHandler.horizontalOffset = distance * 0.4f * Math.exp(
                                ((distance / distanceLimit * -1.5f).toDouble())
                            ).toFloat()
                            val deltaY = Math.abs(event.rawY - touchHandler.lastY)
                            if (touchHandler.horizontalSwipe || deltaY / touchHandler.horizontalDistance < 0.7) {
                                touchHandler.horizontalSwipe = true
                                webView.setTranslationX(touchHandler.horizontalOffset)
                                if (!touchHandler.swipeStarted && touchHandler.horizontalOffset > 0f) {
                                    touchHandler.swipeStarted = true
                                    onDragStart()
                                    navigatorRef?.get()?.disableSwipe()
                                }
                                return touchHandler.horizontalOffset > 0f
                            }
                        }
                        // A move no axis claimed goes to the hosting activity, but only if it is a
                        // StoryViewerActivity.
                        navigatorRef?.get()?.let { navigator ->
                            val storyViewerActivity =
                                navigator.host.activity as? StoryViewerActivity
                            storyViewerActivity?.onTouchEvent(event)
                        }
                        return false
                    }

                    MotionEvent.ACTION_CANCEL -> {
                        // On cancel, the view jumps back with no animation and no callback.
                        touchHandler.touchIgnored = false
                        webView.setTranslationY(0f)
                        webView.setTranslationX(0f)
                        return true
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_OUTSIDE -> {
                        if (touchHandler.touchIgnored) {
                            touchHandler.touchIgnored = false
                            return true
                        }
                        // Pager input is re-enabled on every release, whatever the outcome.
                        navigatorRef?.get()?.let { navigator ->
                            navigator.host.viewPager2.isUserInputEnabled = true
                        }
                        // Barely moved: treat as a tap and hand the original event to the web view
                        if (!touchHandler.horizontalSwipe) {
                            // A release with no vertical change from the DOWN point, or within 3
                            // px, counts as a tap.
                            if (touchHandler.lastY == event.rawY || Math.abs(touchHandler.verticalDistance) <= 3f) {
                                webView.setTranslationY(0f)
                                // The `!!` relies on a DOWN having stored a copy. A DOWN inside
                                // the top 20 px never gets here, because the touchIgnored check
                                // above returns first.
                                webView.onTouchEvent(touchHandler.initialMotionEvent!!)
                                return false
                            }
                        } else if (!touchHandler.verticalSwipe && !touchHandler.reverseSwipe &&
                            (touchHandler.lastX == event.rawX || Math.abs(touchHandler.horizontalDistance) <= 3f)
                        ) {
                            webView.setTranslationX(0f)
                            webView.onTouchEvent(touchHandler.initialMotionEvent!!)
                            return false
                        }

                        // The && pairs bind before the ||. For example, a drag down to 600 px
                        // whose last move was still downward dismisses; a drag to 600 that eased
                        // back to 580 has movingDown false and snaps back instead.
                        if (touchHandler.horizontalDistance > 50f && touchHandler.movingRight ||
                            (touchHandler.verticalDistance > 500f && touchHandler.movingReverse) ||
                            (touchHandler.verticalDistance > 500f && touchHandler.movingDown)
                        ) {
                            onDismiss()
                            return true
                        }

                        // With no vertical lock, only a horizontal swipe needs animating back.
                        // Otherwise the release is just consumed.
                        if (!touchHandler.verticalSwipe && !touchHandler.reverseSwipe) {
                            if (touchHandler.horizontalSwipe) {
                                val animator = ObjectAnimator.ofFloat(
                                    webView,
                                    "translationX",
                                    touchHandler.horizontalOffset,
                                    0f
                                )
                                animator.setDuration(75L)
                                // This listener posts InvokeRunnable with variant 1 on the main
                                // thread 100 ms after the animation ends.
                                animator.addListener(
                                    AnimationEndDelayListener(onSnappedBack as ControllerCallback2, 1)
                                )
                                animator.start()
                            }
                            return true
                        }
                        // The start value uses the same sign as during the drag: negative for the
                        // last-page upward drag.
                        val prop = if (touchHandler.reverseSwipe) {
                            -touchHandler.verticalOffset
                        } else {
                            touchHandler.verticalOffset
                        }
                        val animator = ObjectAnimator.ofFloat(
                            webView,
                            "translationY",
                            prop,
                            0f
                        )
                        animator.setDuration(75L)
                        // Variant 0 of the end listener marks a vertical snap-back.
                        animator.addListener(
                            AnimationEndDelayListener(onSnappedBack as ControllerCallback2, 0)
                        )
                        animator.start()
                        return true
                    }

                    else -> return false
                }
            }

            else -> {
                // Variant 1 swaps the axes of variant 0 but keeps the same flow. The first page
                // tracks rightward drags, the last page leftward drags, and any other drag falls
                // back to downward damped by distanceLimit.
                if (!touchHandler.gesturesEnabled) {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN,
                        MotionEvent.ACTION_MOVE,
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_OUTSIDE -> return false
                    }
                    return true
                }

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Touches at the very top edge are left to the system
                        if (event.y < 20f) {
                            touchHandler.touchIgnored = true
                            return true
                        }
                        touchHandler.lastX = event.rawX
                        touchHandler.lastY = event.rawY
                        touchHandler.initialMotionEvent = MotionEvent.obtain(event)
                        touchHandler.horizontalDistance = 0f
                        touchHandler.verticalDistance = 0f
                        touchHandler.verticalOffset = 0f
                        touchHandler.horizontalOffset = 0f
                        touchHandler.swipeStarted = false
                        touchHandler.movingDown = false
                        touchHandler.verticalSwipe = false
                        touchHandler.movingRight = false
                        touchHandler.horizontalSwipe = false
                        touchHandler.movingReverse = false
                        touchHandler.reverseSwipe = false
                        return false
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (touchHandler.touchIgnored) return true
                        // Horizontal tracking runs only until a vertical swipe has been locked.
                        if (!touchHandler.verticalSwipe) {
                            val previousDistance = touchHandler.horizontalDistance
                            val deltaY = Math.abs(event.rawY - touchHandler.lastY)
                            if (position == 0) {
                                // On the first page, leftward travel clamps to 0.
                                val distance = Math.max(event.rawX - touchHandler.lastX, 0f)
                                touchHandler.horizontalDistance = distance
                                touchHandler.movingRight = distance > previousDistance
                                touchHandler.horizontalOffset = distance * 0.4f * Math.exp(
                                    ((distance / threshold * -1.5f).toDouble())
                                ).toFloat()
                                val offset = touchHandler.horizontalOffset
                                // The axis locks when vertical travel is under 0.7 of the
                                // horizontal distance. A distance of 0 gives Infinity or NaN,
                                // which never locks.
                                if (touchHandler.horizontalSwipe || deltaY / touchHandler.horizontalDistance < 0.7) {
                                    touchHandler.horizontalSwipe = true
                                    webView.setTranslationX(offset)
                                    if (!touchHandler.swipeStarted && touchHandler.horizontalOffset > 0f) {
                                        touchHandler.swipeStarted = true
                                        onDragStart()
                                        navigatorRef?.get()?.disableSwipe()
                                    }
                                    return touchHandler.horizontalOffset > 0f
                                }
                            } else if (navigatorRef != null) {
                                val navigator = navigatorRef.get()
                                if (navigator != null &&
                                    position == navigator.host.sliderAdapter.items.size - 1
                                ) {
                                    // On the last page, leftward travel is stored as a positive
                                    // horizontalDistance, and movingReverse records whether it is
                                    // still growing.
                                    val distance = Math.max(touchHandler.lastX - event.rawX, 0f)
                                    touchHandler.horizontalDistance = distance
                                    touchHandler.movingReverse = distance > previousDistance
                                    touchHandler.horizontalOffset = distance * 0.4f * Math.exp(
                                        ((distance / threshold * -1.5f).toDouble())
                                    ).toFloat()
                                    val offset = touchHandler.horizontalOffset
                                    if (touchHandler.reverseSwipe || deltaY / touchHandler.horizontalDistance < 0.7) {
                                        touchHandler.reverseSwipe = true
                                        // A negative translation moves the view left to follow the
                                        // drag.
                                        webView.setTranslationX(-offset)
                                        if (!touchHandler.swipeStarted && touchHandler.horizontalOffset > 0f) {
                                            touchHandler.swipeStarted = true
                                            onDragStart()
                                            navigatorRef.get()?.disableSwipe()
                                        }
                                        return touchHandler.horizontalOffset > 0f
                                    }
                                }
                            }
                        }
                        // The downward fallback runs unless a horizontal swipe has been locked.
                        if (!touchHandler.horizontalSwipe) {
                            val previousDistance = touchHandler.verticalDistance
                            val distance = Math.max(event.rawY - touchHandler.lastY, 0f)
                            touchHandler.verticalDistance = distance
                            touchHandler.movingDown = distance > previousDistance
                            touchHandler.verticalOffset = distance * 0.4f * Math.exp(
                                ((distance / distanceLimit * -1.5f).toDouble())
                            ).toFloat()
                            val deltaX = Math.abs(event.rawX - touchHandler.lastX)
                            if (touchHandler.verticalSwipe || deltaX / touchHandler.verticalDistance < 0.7) {
                                touchHandler.verticalSwipe = true
                                webView.setTranslationY(touchHandler.verticalOffset)
                                if (!touchHandler.swipeStarted && touchHandler.verticalOffset > 0f) {
                                    touchHandler.swipeStarted = true
                                    onDragStart()
                                    navigatorRef?.get()?.disableSwipe()
                                }
                                return touchHandler.verticalOffset > 0f
                            }
                        }
                        // An unclaimed move goes to the hosting activity, but only if it is a
                        // StoryViewerActivity.
                        navigatorRef?.get()?.let { navigator ->
                            val storyViewerActivity =
                                navigator.host.activity as? StoryViewerActivity
                            storyViewerActivity?.onTouchEvent(event)
                        }
                        return false
                    }

                    MotionEvent.ACTION_CANCEL -> {
                        touchHandler.touchIgnored = false
                        webView.setTranslationY(0f)
                        webView.setTranslationX(0f)
                        return true
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_OUTSIDE -> {
                        if (touchHandler.touchIgnored) {
                            touchHandler.touchIgnored = false
                            return true
                        }
                        navigatorRef?.get()?.let { navigator ->
                            navigator.host.viewPager2.isUserInputEnabled = true
                        }
                        // Barely moved: treat as a tap and hand the original event to the web view
                        if (!touchHandler.horizontalSwipe && !touchHandler.reverseSwipe) {
                            if (touchHandler.lastY == event.rawY || Math.abs(touchHandler.verticalDistance) <= 3f) {
                                webView.setTranslationY(0f)
                                // If no DOWN copy exists, nothing is replayed, but the event still
                                // passes through.
                                touchHandler.initialMotionEvent?.let { touchEvent ->
                                    webView.onTouchEvent(touchEvent)
                                }
                                return false
                            }
                        } else if (!touchHandler.verticalSwipe &&
                            (touchHandler.lastX == event.rawX || Math.abs(touchHandler.horizontalDistance) <= 3f)
                        ) {
                            webView.setTranslationX(0f)
                            touchHandler.initialMotionEvent?.let { touchEvent ->
                                webView.onTouchEvent(touchEvent)
                            }
                            return false
                        }

                        // Here horizontalDistance holds rightward travel on the first page and
                        // leftward travel on the last. For example, dragging 80 px left on the
                        // last page while still moving left dismisses; a vertical drag needs more
                        // than 400 px while still moving down.
                        val distance = touchHandler.horizontalDistance
                        if (distance > 50f && touchHandler.movingRight ||
                            (distance > 50f && touchHandler.movingReverse) ||
                            (touchHandler.verticalDistance > 400f && touchHandler.movingDown)
                        ) {
                            onDismiss()
                            return true
                        }

                        // A locked vertical drag animates back and uses end-listener variant 0.
                        if (touchHandler.verticalSwipe) {
                            val animator = ObjectAnimator.ofFloat(
                                webView,
                                "translationY",
                                touchHandler.verticalOffset,
                                0f
                            )
                            animator.setDuration(75L)
                            animator.addListener(DelayedAnimationEndListener(onSnappedBack, 0))
                            animator.start()
                            return true
                        }
                        val horizontalSwipe = touchHandler.horizontalSwipe
                        // With no swipe locked on either horizontal direction, the release is
                        // consumed without animating.
                        if (!horizontalSwipe && !touchHandler.reverseSwipe) {
                            return true
                        }
                        // A rightward lock starts from the positive offset, and a last-page
                        // leftward drag starts from the negative one, matching the drag
                        // translation.
                        val prop = if (horizontalSwipe) {
                            touchHandler.horizontalOffset
                        } else {
                            -touchHandler.horizontalOffset
                        }
                        val animator = ObjectAnimator.ofFloat(
                            webView,
                            "translationX",
                            prop,
                            0f
                        )
                        animator.setDuration(75L)
                        // Variant 1 of the end listener marks a horizontal snap-back.
                        animator.addListener(DelayedAnimationEndListener(onSnappedBack, 1))
                        animator.start()
                        return true
                    }

                    else -> return false
                }
            }
        }
    }
}
