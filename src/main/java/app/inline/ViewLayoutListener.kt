/*
 * Global layout listener that finishes work needing a measured size, and mode selects the owner
 * type. Mode 0 rounds a StyledElement card, mode 1 updates the radius of an ImageElement's
 * RoundedDrawable, and any other value refreshes a StoryView. Modes 0 and 1 detach on their first
 * layout pass and write the resolved radius string back into the shared Ref holder. The other mode
 * stays attached until ViewUtils.isLaidOut reports true.
 */
package app.inline

import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.cardview.widget.CardView

import app.drawable.RoundedDrawable
import app.story.StoryView
import app.util.ViewUtils
import kotlin.jvm.internal.Ref

class ViewLayoutListener(
    private val mode: Int,
    private val owner: Any,
    private val state: Any
) : ViewTreeObserver.OnGlobalLayoutListener{

    override fun onGlobalLayout() {
        when(mode){
            0 -> {
                // mode and owner must agree, or this cast throws ClassCastException.
                val element = owner as StyledElement
                (element.view as CardView?)!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The pixel height is formatted as dp, so a 120px height becomes "60dp", and at
                // density 2.0 that is a 120px radius.
                val radius = "${(element.view as CardView?)!!.height / 2}dp"
                (state as Ref.ObjectRef<String?>).element = radius
                val borderRadiusPx = DimensionParser.parseDimension(
                    element.context,
                    radius,
                    0
                )
                (element.view as CardView?)!!.radius = borderRadiusPx.toFloat()
            }

            1 -> {
                val element = owner as ImageElement
                element.getView().viewTreeObserver.removeOnGlobalLayoutListener(this)

                val stateObj = this.state as Ref.ObjectRef<String?>
                // Only "h/2" is replaced here; values such as "8dp" go straight to parseDimension.
                // For example, a 200px height gives "100dp".
                if(stateObj.element == "h/2"){
                    stateObj.element = ((element.getView().height).div(2)).toString() + "dp"
                }

                val borderRadiusPx = DimensionParser.parseDimension(
                    element.context,
                    stateObj.element,
                    0
                ).toFloat()

                val drawable = (element.getView() as ImageView).drawable
                val rounded = drawable as? RoundedDrawable

                // Only a RoundedDrawable is updated, and only when its radius changes; any other
                // drawable is left as is.
                if (rounded != null && rounded.radius != borderRadiusPx) {
                    // Radii at or below 0.05 count as none, so the shader is cleared instead of
                    // being kept.
                    val hasRadius = borderRadiusPx > 0.05f

                    rounded.paint.apply {
                        if (hasRadius) shader = rounded.shader else shader = null
                    }

                    rounded.radius = borderRadiusPx
                    rounded.invalidateSelf()
                }
            }
            else -> {
                // The listener detaches only after the owner view is laid out, while the refresh
                // goes to the StoryView held in state.
                val view = owner as StoryView
                if(ViewUtils.isLaidOut(view)){
                    val enclosing = state as StoryView

                    enclosing.refresh()
                    view.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    // Clears the attached flag after the refresh, once this listener has been
                    // removed.
                    enclosing.setCGViewListenerAlreadyAttach(false)
                }

            }
        }

    }
}
