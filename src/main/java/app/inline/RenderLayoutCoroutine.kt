/*
 * Puts a renderer's view into its container and fades it in over 500 ms, replacing any view
 * previously tagged as the inline layout. It captures the container's height before adding the
 * view and the view's target height after adding it. It then either sets the view to wrap content
 * at once or animates the container between the two heights. The fade's update listener releases
 * the renderer once its scope has ended, and removes the old tagged view when the fade reaches
 * full opacity.
 */
package app.inline

import android.view.View
import android.view.ViewGroup.LayoutParams
import app.ui.AppContainer
import com.webengage.sdk.android.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

internal fun renderLayout(renderer: RenderEngine) {
    val activity = renderer.activityRef.get() ?: return
    val layoutView = renderer.getView()

    // Cancelling the scope stops later steps for a finishing activity or a missing view.
    if (activity.isFinishing || layoutView == null) {
        Logger.e("WebEngage-Inline", "RenderEngine -> renderLayout. in cancellation for ${renderer.targetViewIdentifier} is layoutView null? ${layoutView == null} is activity finishing? ${activity.isFinishing}")
        renderer.scope.cancel(CancellationException("Activity is finishing or layout is null ${renderer.targetViewIdentifier}"));
        return
    }

    layoutView.let { view ->
        val container = renderer.container
        // For wrap-content, the container is measured with its exact width and an unspecified
        // height to get its natural height.
        if (container.layoutParams.height == LayoutParams.WRAP_CONTENT) {
            container.measure(View.MeasureSpec.makeMeasureSpec(container.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        }
        val containerHeight = container.measuredHeight
        // The lookup runs before the new view is tagged, so it finds the old layout (or null).
        val placeholder = container.findViewWithTag<View?>("INLINE_PERSONALIZATION_TAG")
        view.tag = "INLINE_PERSONALIZATION_TAG"
        // The view is removed first so that adding it again does not fail when it is already a
        // child of this container.
        container.removeView(view)
        view.alpha = 0f
        container.addView(view)

        // A container fixed at 300 px gives 300; a wrap-content container measures the new view's
        // natural height.
        val measuredHeight = if (container.layoutParams.height == LayoutParams.WRAP_CONTENT) {
            view.measure(View.MeasureSpec.makeMeasureSpec(container.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            view.measuredHeight
        } else {
            container.layoutParams.height
        }

        val animator = view.animate().alpha(1f)
        animator.duration = 500

        // For example, heights 0 and 240 with the "default" type animate from 0 to 240; equal
        // heights or any other type skip the height animation.
        if (containerHeight == measuredHeight || !renderer.getAnimationType().equals("default", ignoreCase = true)) {
            view.layoutParams.height = LayoutParams.WRAP_CONTENT
            container.visibility = View.VISIBLE
        } else {
            AppContainer.animateHeight(container, view, containerHeight, measuredHeight)
        }

        // Stop when the scope is gone; drop the old layout once the fade-in completes
        animator.setUpdateListener {
            if(!renderer.scope.isActive) {
                animator.cancel()
                renderer.release()
            }
            // The animated value is the fade's fraction from 0 to 1, so the old view stays until
            // the new one is fully opaque.
            val scaleFactor = it.animatedValue as Float

            if (scaleFactor >= 1f) {
                if (placeholder != null) renderer.container.removeView(placeholder)
            }
        }
        // The new view is drawn above the old tagged view while both are present.
        container.bringChildToFront(view)
    }
}
