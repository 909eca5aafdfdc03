/*
 * Bridges a GestureOverlayView's callbacks to the slider fragment: start and progress are ignored,
 * while both a normal end and a cancel call resetDragState with the event, so an interrupted
 * gesture restores swiping just as a finished one does.
 */
package app.slider

import android.gesture.GestureOverlayView
import android.view.MotionEvent
import app.slider.SliderFragment.Companion.resetDragState

/**
 * Watches the touches over the pager: the end of a gesture restores swiping after a page
 * blocked it.
 */
class SliderGestureListener(private val fragment: SliderFragment) : GestureOverlayView.OnGestureListener {
    override fun onGestureStarted(overlay: GestureOverlayView?, event: MotionEvent?) {}

    override fun onGesture(overlay: GestureOverlayView?, event: MotionEvent?) {}

    override fun onGestureEnded(overlay: GestureOverlayView?, event: MotionEvent?) = fragment.resetDragState(event)

    override fun onGestureCancelled(overlay: GestureOverlayView?, event: MotionEvent?) = fragment.resetDragState(event)
}
