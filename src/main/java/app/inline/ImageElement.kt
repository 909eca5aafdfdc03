/*
 * Image-backed inline element that takes the supplied image view or creates one, then queues
 * applyData on the main dispatcher. applyData applies the base data and styles, the "st" scale
 * type and a deferred corner radius. The "cr" value travels in a shared Ref holder to a
 * ViewLayoutListener in mode 1. That listener resolves "h/2" only after layout has given the view
 * a height.
 */
package app.inline

import android.content.Context
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import model.PropertyConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ImageElement is the inline element backed by an image view.
 */
class ImageElement(
    id: String,
    context: Context,
    data: PropertyConfig,
    view: AppCompatImageView?
) : ViewElement(id, context, data) {

    /**
     * Runs after init has set mView, dispatched from init to the main thread.
     */
    override fun applyData() {
        super.applyData()
        applyStyles()
        val config = data

        // 1. Scale Type
        config.properties["st"]?.let {
            // Unlisted scale names leave the current scale type in place; a non-String "st" value
            // throws ClassCastException here.
            when (it as String) {
                "center" -> (getView() as AppCompatImageView).scaleType = ImageView.ScaleType.CENTER
                "centerCrop" -> (getView() as AppCompatImageView).scaleType = ImageView.ScaleType.CENTER_CROP
                "centerInside" -> (getView() as AppCompatImageView).scaleType = ImageView.ScaleType.CENTER_INSIDE
                "fitXY" -> (getView() as AppCompatImageView).scaleType = ImageView.ScaleType.FIT_XY
            }
        }

        // 2. Rounded Corners (cr key)
        val roundedState = Ref.ObjectRef<String?>()
        // A non-String "cr" becomes null, so no layout listener is registered.
        roundedState.element = config.properties["cr"] as? String
        if (!roundedState.element.isNullOrBlank()) {
            getView().viewTreeObserver.addOnGlobalLayoutListener(
                ViewLayoutListener(1, this, roundedState)
            )
        }
    }

    init {
        // mView must be set before the launch, because applyData reads it through getView.
        mView = view ?: AppCompatImageView(context)
        // The launch is queued on the main thread, so applyData runs after the constructor has
        // returned.
        CoroutineScope(Dispatchers.Main).launch{
            applyData()
        }
    }
}
