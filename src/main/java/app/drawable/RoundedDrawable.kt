/*
 * Until a caller sets paint.shader, for example to [shader], draw() takes the plain-bitmap branch,
 * where the bitmap is stretched to the bounds and radius has no effect. With a shader set, the
 * rounded rectangle is painted in bitmap coordinates under a scale.
 */
package app.drawable

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** A bitmap drawn with rounded corners of [radius] px (the paint draws the bitmap through [shader]). */
class RoundedDrawable(val bitmap: Bitmap) : Drawable() {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    var radius = 0f

    override fun draw(canvas: Canvas) {
        if (paint.shader == null) {
            canvas.drawBitmap(bitmap, null, bounds, paint)
        } else {
            // The save/restore pair keeps the scale from leaking into later drawing on the same
            // canvas.
            canvas.save()
            canvas.scale(bounds.width() / bitmap.width.toFloat(), bounds.height() / bitmap.height.toFloat(), bounds.left.toFloat(), bounds.top.toFloat())
            // The radius is given in bitmap pixels and is scaled with the bitmap. For example, a
            // 200 px wide bitmap drawn in 100 px bounds with radius 20 shows corners about 10 px
            // wide.
            canvas.drawRoundRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), radius, radius, paint)
            canvas.restore()
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Reported as translucent because rounded corners and the alpha setting can leave transparent
     * pixels.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = bitmap.width

    override fun getIntrinsicHeight(): Int = bitmap.height
}
