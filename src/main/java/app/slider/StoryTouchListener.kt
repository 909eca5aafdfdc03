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
    private val slider: WebViewTouchHandler,
    private val position: Int,
    private val threshold: Float,
    private val webView: StorifymeWebView,
    private val onBackSwipe: () -> Unit,
    private val viewerRef: WeakReference<StoryNavigator>?,
    private val distanceLimit: Float,
    private val onSwipeDown: () -> Unit,
    private val onSwipeRight: () -> Unit
) : View.OnTouchListener {

    /**
     * Builds variant 1. Its release handling passes onSwipeRight to DelayedAnimationEndListener as
     * a plain function.
     */
    constructor(
        slider: WebViewTouchHandler,
        position: Int,
        threshold: Float,
        webView: StorifymeWebView,
        onBackSwipe: () -> Unit,
        viewerRef: WeakReference<StoryNavigator>?,
        distanceLimit: Float,
        onSwipeDown: () -> Unit,
        onSwipeRight: () -> Unit
    ) : this(1, slider, position, threshold, webView, onBackSwipe, viewerRef, distanceLimit, onSwipeDown, onSwipeRight)

    /**
     * Builds variant 0. Only this constructor creates variant 0, and variant 0 casts onSwipeRight
     * back to ControllerCallback2 on release, so that cast always holds.
     */
    constructor(
        slider: WebViewTouchHandler,
        position: Int,
        threshold: Float,
        webView: StorifymeWebView,
        onBackSwipe: ControllerCallback2,
        viewerRef: WeakReference<StoryNavigator>?,
        distanceLimit: Float,
        onSwipeDown: ControllerCallback2,
        onSwipeRight: ControllerCallback2
    ) : this(0, slider, position, threshold, webView, onBackSwipe, viewerRef, distanceLimit, onSwipeDown, onSwipeRight)

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (variant) {
            0 -> {
                // With gestures off, the usual touch actions return false so the web view handles
                // them untouched. Any other action is consumed.
                if (!slider.gesturesEnabled) {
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
                            slider.touchIgnored = true
                            return true
                        }
                        // A new gesture resets every per-gesture field. Returning false lets the
                        // web view see the DOWN as well.
                        slider.lastX = event.rawX
                        slider.lastY = event.rawY
                        // Kept so that a release that turns out to be a tap can replay this DOWN
                        // into the web view.
                        slider.initialMotionEvent = MotionEvent.obtain(event)
                        slider.horizontalDistance = 0f
                        slider.verticalDistance = 0f
                        slider.verticalOffset = 0f
                        slider.horizontalOffset = 0f
                        slider.swipeStarted = false
                        slider.movingDown = false
                        slider.verticalSwipe = false
                        slider.movingRight = false
                        slider.horizontalSwipe = false
                        slider.movingReverse = false
                        slider.reverseSwipe = false
                        return false
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (slider.touchIgnored) return true
                        if (!slider.horizontalSwipe) {
                            val previousDistance = slider.verticalDistance
                            val deltaX = Math.abs(event.rawX - slider.lastX)
                            if (position == 0) {
                                val distance = Math.max(event.rawY - slider.lastY, 0f)
                                slider.verticalDistance = distance
                                slider.movingDown = distance > previousDistance
                                // Damped drag: offset = distance × 0.4 × e^(−1.5 × distance /
                                // threshold). With threshold 1000, a 200 px drag gives about 59
                                // px. The offset peaks near 98 px at about 667 px and shrinks
                                // after that.
                                slider.verticalOffset = distance * 0.4f * Math.exp(
                                    ((distance / threshold * -1.5f).toDouble())
                                ).toFloat()
                                val offset = slider.verticalOffset
                                // Locks onto vertical once the drag is steep enough, meaning
                                // horizontal travel under 0.7 of vertical travel, about 55° from
                                // horizontal. The lock then holds for the rest of the gesture.
                                // Float division means zero vertical travel gives Infinity or NaN,
                                // and neither locks.
                                if (slider.verticalSwipe || deltaX / slider.verticalDistance < 0.7) {
                                    slider.verticalSwipe = true
                                    webView.setTranslationY(offset)
                                    // swipeStarted makes onBackSwipe and disableSwipe run once per
                                    // gesture, on the first move with a positive offset.
                                    if (!slider.swipeStarted && slider.verticalOffset > 0f) {
                                        slider.swipeStarted = true
                                        onBackSwipe()
                                        viewerRef?.get()?.disableSwipe()
                                    }
                                    return slider.verticalOffset > 0f
                                }
                            } else if (viewerRef != null) {
                                val navigator = viewerRef.get()
                                // The last-page check needs a live navigator. If the weak
                                // reference is cleared, upward drags on the last page are not
                                // tracked.
                                if (navigator != null &&
                                    position == navigator.host.sliderAdapter.items.size - 1
                                ) {
                                    // Counts upward travel only. Moving below the start point
                                    // clamps to 0.
                                    val distance = Math.max(slider.lastY - event.rawY, 0f)
                                    slider.verticalDistance = distance
                                    slider.movingReverse = distance > previousDistance
                                    slider.verticalOffset = distance * 0.4f * Math.exp(
                                        ((distance / threshold * -1.5f).toDouble())
                                    ).toFloat()
                                    val offset = slider.verticalOffset
                                    if (slider.reverseSwipe || deltaX / slider.verticalDistance < 0.7) {
                                        slider.reverseSwipe = true
                                        // Negated so the page follows the finger upward.
                                        webView.setTranslationY(-offset)
                                        if (!slider.swipeStarted && slider.verticalOffset > 0f) {
                                            slider.swipeStarted = true
                                            onBackSwipe()
                                            viewerRef.get()?.disableSwipe()
                                        }
                                        return slider.verticalOffset > 0f
                                    }
                                }
                            }
                        }
                        if (!slider.verticalSwipe && !slider.movingReverse) {
                            val previousDistance = slider.horizontalDistance
                            val distance = Math.max(event.rawX - slider.lastX, 0f)
                            slider.horizontalDistance = distance
                            slider.movingRight = distance > previousDistance
                            slider.horizontalOffset = distance * 0.4f * Math.exp(
                                ((distance / distanceLimit * -1.5f).toDouble())
                            ).toFloat()
                            val deltaY = Math.abs(event.rawY - slider.lastY)
                            if (slider.horizontalSwipe || deltaY / slider.horizontalDistance < 0.7) {
                                slider.horizontalSwipe = true
                                webView.setTranslationX(slider.horizontalOffset)
                                if (!slider.swipeStarted && slider.horizontalOffset > 0f) {
                                    slider.swipeStarted = true
                                    onBackSwipe()
                                    viewerRef?.get()?.disableSwipe()
                                }
                                return slider.horizontalOffset > 0f
                            }
                        }
                        // Moves not claimed by a drag go to the hosting StoryViewerActivity, and
                        // returning false lets the web view handle them too.
                        viewerRef?.get()?.let { navigator ->
                            val storyViewerActivity =
                                navigator.host.activity as? StoryViewerActivity
                            storyViewerActivity?.onTouchEvent(event)
                        }
                        return false
                    }

                    // A cancelled gesture snaps back without animation and without firing any
                    // swipe callback.
                    MotionEvent.ACTION_CANCEL -> {
                        slider.touchIgnored = false
                        webView.setTranslationY(0f)
                        webView.setTranslationX(0f)
                        return true
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_OUTSIDE -> {
                        // A gesture that began in the top strip ends here with no further
                        // handling.
                        if (slider.touchIgnored) {
                            slider.touchIgnored = false
                            return true
                        }
                        // Pager input is re-enabled on every tracked release.
                        viewerRef?.get()?.let { navigator ->
                            navigator.host.viewPager2.isUserInputEnabled = true
                        }
                        // Barely moved: treat as a tap and hand the original event to the web view
                        if (!slider.horizontalSwipe) {
                            // Up to 3 px of travel, or no change in Y, counts as a tap.
                            if (slider.lastY == event.rawY || Math.abs(slider.verticalDistance) <= 3f) {
                                webView.setTranslationY(0f)
                                webView.onTouchEvent(slider.initialMotionEvent!!)
                                return false
                            }
                        } else if (!slider.verticalSwipe && !slider.reverseSwipe &&
                            (slider.lastX == event.rawX || Math.abs(slider.horizontalDistance) <= 3f)
                        ) {
                            webView.setTranslationX(0f)
                            webView.onTouchEvent(slider.initialMotionEvent!!)
                            return false
                        }

                        // Completes when the drag went past 50 px right, or 500 px up or down, and
                        // the last move still went that way. A drag that ends heading back only
                        // animates home. movingDown is only set on the first page and
                        // movingReverse only on the last page.
                        if (slider.horizontalDistance > 50f && slider.movingRight ||
                            (slider.verticalDistance > 500f && slider.movingReverse) ||
                            (slider.verticalDistance > 500f && slider.movingDown)
                        ) {
                            onSwipeDown()
                            return true
                        }

                        // Without a vertical or reverse lock, only a horizontal drag has an offset
                        // to undo. A gesture with no lock just returns.
                        if (!slider.verticalSwipe && !slider.reverseSwipe) {
                            if (slider.horizontalSwipe) {
                                val animator = ObjectAnimator.ofFloat(
                                    webView,
                                    "translationX",
                                    slider.horizontalOffset,
                                    0f
                                )
                                animator.setDuration(75L)
                                animator.addListener(
                                    AnimationEndDelayListener(onSwipeRight as ControllerCallback2, 1)
                                )
                                animator.start()
                            }
                            return true
                        }
                        // The reverse drag was applied as a negative translation, so the animation
                        // starts from there to avoid a jump.
                        val prop = if (slider.reverseSwipe) {
                            -slider.verticalOffset
                        } else {
                            slider.verticalOffset
                        }
                        val animator = ObjectAnimator.ofFloat(
                            webView,
                            "translationY",
                            prop,
                            0f
                        )
                        // Snaps back in 75 ms. The end listener then posts its follow-up 100 ms
                        // later.
                        animator.setDuration(75L)
                        animator.addListener(
                            AnimationEndDelayListener(onSwipeRight as ControllerCallback2, 0)
                        )
                        animator.start()
                        return true
                    }

                    else -> return false
                }
            }

            else -> {
                if (!slider.gesturesEnabled) {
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
                            slider.touchIgnored = true
                            return true
                        }
                        slider.lastX = event.rawX
                        slider.lastY = event.rawY
                        slider.initialMotionEvent = MotionEvent.obtain(event)
                        slider.horizontalDistance = 0f
                        slider.verticalDistance = 0f
                        slider.verticalOffset = 0f
                        slider.horizontalOffset = 0f
                        slider.swipeStarted = false
                        slider.movingDown = false
                        slider.verticalSwipe = false
                        slider.movingRight = false
                        slider.horizontalSwipe = false
                        slider.movingReverse = false
                        slider.reverseSwipe = false
                        return false
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (slider.touchIgnored) return true
                        // Variant 1 mirrors variant 0 with the axes swapped. The first and last
                        // pages track horizontal drags, and vertical is the general case.
                        if (!slider.verticalSwipe) {
                            val previousDistance = slider.horizontalDistance
                            val deltaY = Math.abs(event.rawY - slider.lastY)
                            if (position == 0) {
                                // Counts rightward travel only, damped against threshold as in
                                // variant 0.
                                val distance = Math.max(event.rawX - slider.lastX, 0f)
                                slider.horizontalDistance = distance
                                slider.movingRight = distance > previousDistance
                                slider.horizontalOffset = distance * 0.4f * Math.exp(
                                    ((distance / threshold * -1.5f).toDouble())
                                ).toFloat()
                                val offset = slider.horizontalOffset
                                if (slider.horizontalSwipe || deltaY / slider.horizontalDistance < 0.7) {
                                    slider.horizontalSwipe = true
                                    webView.setTranslationX(offset)
                                    if (!slider.swipeStarted && slider.horizontalOffset > 0f) {
                                        slider.swipeStarted = true
                                        onBackSwipe()
                                        viewerRef?.get()?.disableSwipe()
                                    }
                                    return slider.horizontalOffset > 0f
                                }
                            } else if (viewerRef != null) {
                                val navigator = viewerRef.get()
                                if (navigator != null &&
                                    position == navigator.host.sliderAdapter.items.size - 1
                                ) {
                                    // Counts leftward travel only, later drawn as a negative X
                                    // translation.
                                    val distance = Math.max(slider.lastX - event.rawX, 0f)
                                    slider.horizontalDistance = distance
                                    slider.movingReverse = distance > previousDistance
                                    slider.horizontalOffset = distance * 0.4f * Math.exp(
                                        ((distance / threshold * -1.5f).toDouble())
                                    ).toFloat()
                                    val offset = slider.horizontalOffset
                                    if (slider.reverseSwipe || deltaY / slider.horizontalDistance < 0.7) {
                                        slider.reverseSwipe = true
                                        webView.setTranslationX(-offset)
                                        if (!slider.swipeStarted && slider.horizontalOffset > 0f) {
                                            slider.swipeStarted = true
                                            onBackSwipe()
                                            viewerRef.get()?.disableSwipe()
                                        }
                                        return slider.horizontalOffset > 0f
                                    }
                                }
                            }
                        }
                        if (!slider.horizontalSwipe) {
                            val previousDistance = slider.verticalDistance
                            val distance = Math.max(event.rawY - slider.lastY, 0f)
                            slider.verticalDistance = distance
                            slider.movingDown = distance > previousDistance
                            // The general downward drag damps against distanceLimit.
                            slider.verticalOffset = distance * 0.4f * Math.exp(
                                ((distance / distanceLimit * -1.5f).toDouble())
                            ).toFloat()
                            val deltaX = Math.abs(event.rawX - slider.lastX)
                            if (slider.verticalSwipe || deltaX / slider.verticalDistance < 0.7) {
                                slider.verticalSwipe = true
                                webView.setTranslationY(slider.verticalOffset)
                                if (!slider.swipeStarted && slider.verticalOffset > 0f) {
                                    slider.swipeStarted = true
                                    onBackSwipe()
                                    viewerRef?.get()?.disableSwipe()
                                }
                                return slider.verticalOffset > 0f
                            }
                        }
                        viewerRef?.get()?.let { navigator ->
                            val storyViewerActivity =
                                navigator.host.activity as? StoryViewerActivity
                            storyViewerActivity?.onTouchEvent(event)
                        }
                        return false
                    }

                    MotionEvent.ACTION_CANCEL -> {
                        slider.touchIgnored = false
                        webView.setTranslationY(0f)
                        webView.setTranslationX(0f)
                        return true
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_OUTSIDE -> {
                        if (slider.touchIgnored) {
                            slider.touchIgnored = false
                            return true
                        }
                        viewerRef?.get()?.let { navigator ->
                            navigator.host.viewPager2.isUserInputEnabled = true
                        }
                        // Barely moved: treat as a tap and hand the original event to the web view
                        if (!slider.horizontalSwipe && !slider.reverseSwipe) {
                            if (slider.lastY == event.rawY || Math.abs(slider.verticalDistance) <= 3f) {
                                webView.setTranslationY(0f)
                                slider.initialMotionEvent?.let { touchEvent ->
                                    webView.onTouchEvent(touchEvent)
                                }
                                return false
                            }
                        } else if (!slider.verticalSwipe &&
                            (slider.lastX == event.rawX || Math.abs(slider.horizontalDistance) <= 3f)
                        ) {
                            webView.setTranslationX(0f)
                            slider.initialMotionEvent?.let { touchEvent ->
                                webView.onTouchEvent(touchEvent)
                            }
                            return false
                        }

                        val distance = slider.horizontalDistance
                        // Completes after 50 px of horizontal travel still moving right or left,
                        // or 400 px down still moving down.
                        if (distance > 50f && slider.movingRight ||
                            (distance > 50f && slider.movingReverse) ||
                            (slider.verticalDistance > 400f && slider.movingDown)
                        ) {
                            onSwipeDown()
                            return true
                        }

                        // A vertical drag animates back on Y. Horizontal and reverse drags animate
                        // back on X with the matching sign below.
                        if (slider.verticalSwipe) {
                            val animator = ObjectAnimator.ofFloat(
                                webView,
                                "translationY",
                                slider.verticalOffset,
                                0f
                            )
                            animator.setDuration(75L)
                            animator.addListener(DelayedAnimationEndListener(onSwipeRight, 0))
                            animator.start()
                            return true
                        }
                        val horizontalSwipe = slider.horizontalSwipe
                        if (!horizontalSwipe && !slider.reverseSwipe) {
                            return true
                        }
                        // The sign matches how the translation was applied while dragging.
                        val prop = if (horizontalSwipe) {
                            slider.horizontalOffset
                        } else {
                            -slider.horizontalOffset
                        }
                        val animator = ObjectAnimator.ofFloat(
                            webView,
                            "translationX",
                            prop,
                            0f
                        )
                        animator.setDuration(75L)
                        animator.addListener(DelayedAnimationEndListener(onSwipeRight, 1))
                        animator.start()
                        return true
                    }

                    else -> return false
                }
            }
        }
    }
}
