/*
 * Styles an AppCompatButton from its owner's style properties each time a global layout pass
 * fires. It builds a GradientDrawable with an optional fill colour, corner radius and border,
 * centres the text, and then wraps that drawable in a translucent ripple. Each pass builds the
 * drawables anew from owner.data.properties.
 */
package app.inline

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatButton

internal class ButtonStyleListener(
    private val owner: StyledElement
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Throws if the owner's view is null or is not an AppCompatButton.
        val btn = (owner.view as AppCompatButton?)!!

        val drawable = GradientDrawable()
        val config = owner.data
        val style = config.properties
        val context = owner.context


        // 1. Background Color
        val bgColor = style["bg"]?.toString()?.let {
            try {
                Color.parseColor(it)
            } catch (e: Throwable) {
                null
            }
        }
        // Color.parseColor rejects some colour strings; those become null here, so the fill is
        // simply left unset and the layout pass does not fail.
        bgColor?.let { drawable.setColor(it) }

        // 2. Corner Radius
        val cornerRadius = style["cr"] as String?
        if (!cornerRadius.isNullOrBlank()) {
            val radiusPx = DimensionParser.parseDimension(context, cornerRadius, 0)
            drawable.cornerRadius = radiusPx.toFloat()
        }

        // 3. Border
        val borderColor = style["bc"]?.toString()?.let {
            try {
                Color.parseColor(it)
            } catch (e: Throwable) {
                null
            }
        }
        val borderWidth = style["bw"]?.toString()

        // A border is drawn only when 'bc' parses, so 'bw' alone does nothing. When 'bw' is
        // missing or blank, the stroke falls back to 2 pixels.
        if (borderColor != null) {
            val strokeWidth = if (!borderWidth.isNullOrBlank()) {
                DimensionParser.parseDimension(context, borderWidth, 0)
            } else 2
            drawable.setStroke(strokeWidth, borderColor)
            drawable.shape = GradientDrawable.RECTANGLE
        }

        // Apply drawable to the button
        (owner.getView() as AppCompatButton).background = drawable
        (owner.getView() as AppCompatButton).gravity = Gravity.CENTER

        var color = Color.parseColor("#1f000000")

        var colorStateList = ColorStateList.valueOf(color)
        // This reads the background assigned just above, so the shaped drawable becomes the
        // ripple's content, and the ripple colour is translucent black.
        owner.getView().background = RippleDrawable(colorStateList, owner.getView().background, null)

    }
}
