/*
 * Draws an image view's bitmap through a BitmapShader into a rounded rectangle, with an optional
 * fill behind it and a stroked border on top. Changes to size, padding, radius or border call
 * updateBounds. updateBounds works out the border and image rectangles and the border corner
 * radius, then calls updateShaderMatrix to scale the bitmap so it covers the image rectangle,
 * centered. Every image setter calls loadBitmapFromDrawable to get a bitmap from the new drawable.
 * onDraw builds a new shader only after the matrix changes. Touches outside the circle that fits
 * the border rectangle are not handled, the scale type is fixed to CENTER_CROP, and
 * adjustViewBounds cannot be turned on.
 */
package com.calbedex.android_sdk.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import outline.CircleOutlineProvider
import com.calbedex.android_sdk.R
import kotlin.math.min
import kotlin.math.pow

/**
 * A CircleImageView is a rounded [AppCompatImageView] view that supports "fill", "stroked" styles.
 */
internal class CircleImageView @JvmOverloads constructor(context: Context, attr: AttributeSet? = null) :
    AppCompatImageView(context, attr, 0) {

    /**
     * CENTER_CROP is the only scale type accepted, and ARGB_8888 is used for bitmaps rendered from
     * drawables that are not bitmaps.
     */
    companion object {
        private val DEFAULT_SCALE_TYPE = ImageView.ScaleType.CENTER_CROP
        private val DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888
    }

    /**
     * imageBounds holds the fill and bitmap, and borderBounds holds the stroke and defines the
     * touchable circle.
     */
    private val imageBounds = RectF()
    private val borderBounds = RectF()
    private val shaderMatrix = Matrix()
    private val bitmapPaint = Paint()
    private val borderPaint = Paint()
    private val fillPaint = Paint()

    /**
     * Corner radius for the fill and the image; the border uses scaledRadius, which is derived
     * from it in updateBounds.
     */
    var radius = 0f
        set(value) {
            if (value == field) return
            field = value
            updateBounds()
        }
    /**
     * Insets imageBounds by half this value on each side. Its setter sets borderOffset to
     * (borderWidth + value) / 2, so border 4 and padding 6 give 5.
     */
    var itemBorderPadding = 0f
        set(value) {
            if (value == field) return
            borderOffset = (borderWidth + value) / 2f
            field = value
            updateBounds()
        }
    var borderColor = Color.BLACK
        set(value) {
            if (value == field) return
            field = value
            borderPaint.color = value
        }
    var borderWidth = 0
        set(value) {
            if (value == field) return

            // initialize sets borderOffset to the unhalved sum, and that value holds until one of
            // these two setters runs again after construction: an XML border of 4 gives 4, and
            // setting padding 6 later gives 5.
            borderOffset = (itemBorderPadding + value) / 2f
            field = value
            borderPaint.strokeWidth = value.toFloat()
            updateBounds()
        }
    /**
     * onDraw draws the fill only when this is not Color.TRANSPARENT, using fillPaint, whose color
     * is copied from this field in initialize.
     */
    var fillColor = 0

    private var bitmap: Bitmap? = null
    /**
     * Set only when the bitmap is mutable, so that onDraw can redraw an invalidated drawable into
     * the same bitmap.
     */
    private var bitmapCanvas: Canvas? = null
    private var scaledRadius = 0f
    private var outerRadius = 0f
    private var colorFilter: ColorFilter? = null
    /**
     * The paint setters below update the paints only after initialize has run.
     */
    private var initialized = false
    /**
     * Set by updateShaderMatrix and cleared by onDraw after it builds a new shader, so each matrix
     * change costs one shader.
     */
    private var shaderMatrixReady = false
    /**
     * Set by invalidateDrawable, so the next onDraw re-renders the drawable into bitmapCanvas.
     */
    private var shaderDirty = false
    private var borderOffset = 0f

    private var imageAlpha = 255

    /**
     * The setters run before initialize() and before the view has a size, so their updateBounds()
     * calls return early.
     */
    init {
        val attributes = context.obtainStyledAttributes(attr, R.styleable.CircleImageView, 0,0)
        borderWidth = attributes.getDimensionPixelSize(R.styleable.CircleImageView_civ_border_width, 0)
        borderColor = attributes.getColor(R.styleable.CircleImageView_civ_border_color, Color.BLACK)
        attributes.getBoolean(R.styleable.CircleImageView_civ_border_overlay, false)

        fillColor = attributes.getColor(R.styleable.CircleImageView_civ_fill_color, Color.TRANSPARENT)
        attributes.recycle()
        // Runs after the attributes are read, so the border paint takes the XML width and color.
        initialize()

    }

    private fun initialize() {
        initialized = true

        super.setScaleType(DEFAULT_SCALE_TYPE)

        with(bitmapPaint) {
            isAntiAlias = true
            isDither = true
            isFilterBitmap = true
            alpha = imageAlpha
            colorFilter = this@CircleImageView.colorFilter
        }

        with(borderPaint) {
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = borderColor
            strokeWidth = borderWidth.toFloat()
        }

        with(fillPaint){
            style = Paint.Style.FILL
            isAntiAlias = true
            color = fillColor
        }

        outlineProvider = CircleOutlineProvider(this, 1)
        // Seeds the bitmap inset with the full border width plus padding.
        borderOffset = itemBorderPadding + borderWidth

    }

    private fun loadBitmapFromDrawable() {
        val drawable = this.drawable
        var extractedBitmap: Bitmap? = null
        if (drawable != null) {
            if (drawable is BitmapDrawable) {
                // The drawable's own bitmap is used as is, so bitmapCanvas exists only if that
                // bitmap is mutable.
                extractedBitmap = drawable.bitmap
            } else {
                extractedBitmap = try {
                    val bitmap: Bitmap = if (drawable is ColorDrawable) {
                        // A ColorDrawable has no intrinsic size, so it is rendered into 2x2
                        // pixels. For other drawables a non-positive intrinsic size makes
                        // createBitmap throw, which the catch turns into a null bitmap.
                        Bitmap.createBitmap(2, 2, DEFAULT_BITMAP_CONFIG)
                    } else {
                        Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, DEFAULT_BITMAP_CONFIG)
                    }

                    val canvas = Canvas(bitmap)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                    bitmap
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }

        bitmap = extractedBitmap
        bitmapCanvas = if (bitmap != null && bitmap!!.isMutable) {
            Canvas(bitmap!!)
        } else {
            null
        }

        if (initialized) {
            if (bitmap != null) {
                updateShaderMatrix()
            } else {
                // With no bitmap the shader is cleared; onDraw then skips the image and draws only
                // the fill and border.
                bitmapPaint.shader = null
            }
        }
    }

    @Suppress("DuplicatedCode")
    private fun updateBounds() {
        // Calls made before the first size change, including those from the init setters, return
        // here and leave the bounds empty.
        if ((width == 0) || (height == 0)) {
            return
        }

        // Example: width 100, border 4, padding 0 gives a border rect from 4 to 96 on each axis.
        val availableWidth = width - paddingLeft - paddingRight - borderWidth * 2
        val availableHeight = height - paddingTop - paddingBottom - borderWidth * 2

        val innerLeft = paddingLeft + borderWidth.toFloat()
        val innerTop = paddingTop + borderWidth.toFloat()
        val sizeRect = RectF(
            innerLeft,
            innerTop,
            innerLeft + availableWidth,
            innerTop + availableHeight
        )

        borderBounds.set(sizeRect)
        outerRadius = min(
            borderBounds.height() / 2,
            borderBounds.width() / 2
        )

        imageBounds.set(
            borderBounds.left + itemBorderPadding / 2,
            borderBounds.top + itemBorderPadding / 2,
            borderBounds.right - itemBorderPadding / 2,
            borderBounds.bottom - itemBorderPadding / 2
        )

        val oldBorder = if (borderWidth > 0) borderWidth.toFloat() + itemBorderPadding else 0f
        val newSize = min(imageBounds.height(), imageBounds.width())
        // Example: image side 92, radius 20, border 4, padding 0 gives oldBorder 4 and
        // 92*20/(92-8), about 21.9, so the border's corners match the inset image corners.
        scaledRadius = (newSize * radius) / (newSize - (oldBorder * 2f))

        updateShaderMatrix()
    }

    private fun updateShaderMatrix() {
        val source = bitmap ?: return
        shaderMatrix.set(null)
        val heightRatio: Float
        val widthRatio: Float
        var xOffset = 0f
        var yOffset = 0f
        // Compares aspect ratios by cross-multiplying. With 100x100 bounds and a 200x100 bitmap,
        // 100*200 > 100*100, so scale 1 and xOffset -50 center the bitmap and crop its sides.
        val scaleByHeight = (imageBounds.height() * source.width > imageBounds.width() * source.height)

        if (scaleByHeight) {
            widthRatio = imageBounds.height() / source.height
            heightRatio = widthRatio
            xOffset = (imageBounds.width() - source.width * heightRatio) * 0.5f
        } else {
            widthRatio = imageBounds.width() / source.width
            heightRatio = widthRatio
            yOffset = (imageBounds.height() - source.height * heightRatio) * 0.5f
        }

        shaderMatrix.setScale(widthRatio, heightRatio)
        // Offsets are rounded to whole pixels, by adding 0.5 and truncating, before shifting to
        // the image rectangle's origin.
        shaderMatrix.postTranslate(
            (xOffset + 0.5f).toInt() + imageBounds.left,
            (yOffset + 0.5f).toInt() + imageBounds.top
        )

        shaderMatrixReady = true
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        updateBounds()
    }

    override fun setPaddingRelative(start: Int, top: Int, end: Int, bottom: Int) {
        super.setPaddingRelative(start, top, end, bottom)
        updateBounds()
    }

    /**
     * Null until a color filter has been set.
     */
    override fun getColorFilter(): ColorFilter? = colorFilter

    override fun getImageAlpha() = imageAlpha

    /**
     * Animated or changing drawables report here, and the flag tells onDraw to redraw them into
     * the mutable bitmap.
     */
    override fun invalidateDrawable(dr: Drawable) {
        shaderDirty = true
        super.invalidateDrawable(dr)
    }

    override fun onDraw(canvas: Canvas) {
        val circleRect = imageBounds
        // The fill covers imageBounds without the borderOffset inset, so it can show around the
        // bitmap.
        if (fillColor != Color.TRANSPARENT) {
            canvas.drawRoundRect(circleRect.left, circleRect.top, circleRect.right, circleRect.bottom, radius, radius, fillPaint)
        }
        if (bitmap != null) {
            if (shaderDirty && bitmapCanvas != null) {
                shaderDirty = false
                val drawable = this.drawable
                drawable.setBounds(0, 0, bitmapCanvas!!.width, bitmapCanvas!!.height)
                drawable.draw(bitmapCanvas!!)
            }
            if (shaderMatrixReady) {
                shaderMatrixReady = false
                val shader = BitmapShader(bitmap!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                shader.setLocalMatrix(shaderMatrix)
                bitmapPaint.shader = shader
            }
            // The bitmap is drawn inset by borderOffset from imageBounds, with the same corner
            // radius as the fill.
            canvas.drawRoundRect(circleRect.left + borderOffset, circleRect.top + borderOffset, circleRect.right - borderOffset, circleRect.bottom - borderOffset, radius, radius, bitmapPaint)
        }

        // The border is drawn last, on top of the image, with scaledRadius rather than radius.
        if (borderWidth > 0) {
            val borderRect = borderBounds
            canvas.drawRoundRect(borderRect.left, borderRect.top, borderRect.right, borderRect.bottom, scaledRadius, scaledRadius, borderPaint)
        }

    }

    /**
     * The spec sizes are used whatever the mode, and padding plus twice the border and inset is
     * added: spec 100, border 4 and inset 6 measure 120.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(
            width + paddingLeft + paddingRight + (borderWidth + itemBorderPadding.toInt()) * 2,
            height + paddingTop + paddingBottom + (borderWidth + itemBorderPadding.toInt()) * 2
        )
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        updateBounds()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val touchX = event.x
        val touchY = event.y
        // Before the first layout borderBounds is empty, so every touch goes to super.
        if (!borderBounds.isEmpty) {
            val distanceFromCenter = (touchX - borderBounds.centerX()).toDouble().pow(2.0) + (touchY - borderBounds.centerY()).toDouble().pow(2.0)
            val radiusSquared = outerRadius.toDouble().pow(2.0)
            // Touches outside the circle of outerRadius around the border center return false and
            // are not consumed.
            if (!(distanceFromCenter <= radiusSquared)) {
                return false
            }
        }
        return super.onTouchEvent(event)
    }

    override fun setAdjustViewBounds(adjustViewBounds: Boolean) {
        // Passing true throws IllegalArgumentException, and false is accepted but never forwarded
        // to ImageView.
        require(!adjustViewBounds) { "adjustViewBounds not supported." }
    }

    override fun setColorFilter(cf: ColorFilter) {
        // The same filter instance is ignored; before initialize the filter is only stored and is
        // copied into bitmapPaint there.
        if (cf === colorFilter) return
        colorFilter = cf
        if (initialized) {
            bitmapPaint.colorFilter = cf
        }
    }

    override fun setImageAlpha(alpha: Int) {
        // Keeps only the low 8 bits, so 300 becomes 44.
        val newImageAlpha = alpha and 255
        if (newImageAlpha != imageAlpha) {
            imageAlpha = newImageAlpha
            if (initialized) {
                bitmapPaint.alpha = newImageAlpha
            }
        }
    }

    override fun setImageBitmap(bm: Bitmap) {
        super.setImageBitmap(bm)
        loadBitmapFromDrawable()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        loadBitmapFromDrawable()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        loadBitmapFromDrawable()
    }

    override fun setImageURI(uri: Uri?) {
        super.setImageURI(uri)
        loadBitmapFromDrawable()
    }

    override fun setScaleType(scaleType: ScaleType) {
        // Any other type throws; CENTER_CROP passes but is not forwarded, since initialize sets it
        // through super directly.
        require(scaleType == DEFAULT_SCALE_TYPE) {
            String.format(
                "ScaleType %s not supported.",
                scaleType
            )
        }
    }
}
