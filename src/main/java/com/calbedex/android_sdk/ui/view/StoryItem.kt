/*
 * Renders one story entry as a ConstraintLayout whose children are all built in code. bindStory
 * rebuilds every child on each call: it writes a spoken description from the read, live and new
 * state, then sizes and pads the item. It then draws a bordered round image whose picture comes
 * from a memory cache, a disk file or a background download, and adds the new badge, the live
 * badge and a name label. Most style values are looked up in the theme settings first, then the
 * configuration entity, then the defaults. The shared ConstraintSet is re-cloned from the current
 * children before each group of connections and applied after it. bindStory must run before
 * onLayout and the badge helpers do anything, because they read the theme, story and border width
 * it stores.
 */
package com.calbedex.android_sdk.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.updateLayoutParams
import app.share.ReferralStore
import app.model.ConfigurationEntity
import app.model.WidgetEntity
import androidx.core.graphics.ColorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.story.StoryItem2
import app.options.AsymmetricGridBehavior
import calbedex.sdk.CalbedexMeManager
import app.config.DefaultConfiguration
import app.config.ThemeSettings
import app.ui.AttributeUtils
import app.ui.BitmapCache
import app.ui.loadSliderImage
import app.stories2.WidgetLayout
import com.calbedex.android_sdk.R
import java.io.File

/**
 * The constructors only set up focus and accessibility; all content and layout arrive through
 * bindStory.
 */
internal class StoryItem : ConstraintLayout {

    companion object {
        /**
         * Zero, used as the margin for gap-free constraints and as the bound an overlay opacity
         * must exceed.
         */
        const val DEFAULT_VALUE = 0
    }

    /**
     * Assigned only when bindStory gets a non-null theme; onLayout shifts it together with the
     * badges.
     */
    internal lateinit var tvName: AppCompatTextView
    /**
     * Kept from the last bindStory and null until then, which makes onLayout and both badge
     * helpers skip their work.
     */
    private var theme: ReferralStore? = null
    private var storyItem: StoryItem2? = null
    /**
     * Ring width chosen for the story's state in bindStory; onLayout subtracts it so a badge moves
     * up by the ring's width as well.
     */
    private var borderWidth = 0
    /**
     * Reused for every constraint pass; each clone(this) reloads it from the children's current
     * layout params, which already hold the connections applied before, so each pass adds only its
     * own.
     */
    private lateinit var set: ConstraintSet

    /**
     * Reused across binds; bindStory sets its color and corner radius each time, as it does for
     * the new badge background below.
     */
    private val liveLabelBackground = GradientDrawable()

    private val newLabelBackground = GradientDrawable()

    /**
     * Recreated by the setup helpers on each bind and read later by the name constraints and
     * onLayout.
     */
    private lateinit var tvLiveLabel: AppCompatTextView
    private lateinit var tvNewLabel: AppCompatTextView

    /**
     * Created with the view and replaced in bindStory by the bordered image that is actually added
     * as a child; the color-filter methods act on whichever instance it holds at the time.
     */
    var circleImageView = CircleImageView(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context) : super(context) {
        initView()
    }

    fun initView() {
        set = ConstraintSet()
        // The container is what accessibility services focus; bindStory marks each child as not
        // important, so only this view's contentDescription is spoken.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // setFocusable(int) exists only from API 26; setting focusableInTouchMode to true below
        // also makes the view focusable on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setFocusable(View.FOCUSABLE)
        }
        isFocusableInTouchMode = true
        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Reporting the Button class makes screen readers announce the item as a button.
                info.className = Button::class.java.name
            }
        })
    }

    /**
     * Returns the cover color with its alpha replaced by the 0–100 opacity scaled to 0–255, or
     * null when no color is set, the color is transparent, or the opacity is missing or not above
     * zero. Example: opacity 50 gives (50 * 2.55).toInt() = 127, since toInt truncates.
     */
    private fun getOverlayColorFilter(): Int? {
        // Obtener el color configurado en 'Cover color'
        val mediaColor = (theme?.configuration as ConfigurationEntity?)?.itemOverlayColor?.let { AttributeUtils.parseColor(it) }
        // Obtener la opacidad (0-100)
        val mediaOpacity = (theme?.configuration as ConfigurationEntity?)?.itemOverlayOpacity

        return if (mediaColor != null && mediaColor != Color.TRANSPARENT && mediaOpacity != null && mediaOpacity > DEFAULT_VALUE) {
            val alphaValue = (mediaOpacity * 2.55).toInt()
            ColorUtils.setAlphaComponent(mediaColor, alphaValue)
        } else {
            null
        }
    }

    /**
     * Tints the image with the cover color mixed 30% toward opaque black, or with the
     * story_item_pressed_cover resource when getOverlayColorFilter gives null. Example: alpha 127
     * and red 200 become alpha 127 * 0.7 + 255 * 0.3 ≈ 165 and red 200 * 0.7 = 140.
     */
    fun applyOverlayColorFilter() {
        val overlayColor = getOverlayColorFilter()
        if (overlayColor != null) {
            // Solo oscurecer si hay un color configurado en 'media_color'
            val darkenedColor = ColorUtils.blendARGB(overlayColor, Color.BLACK, 0.3f)
            // SRC_OVER paints the filter color over the picture, so the color's alpha decides how
            // much of the image still shows through.
            circleImageView.setColorFilter(darkenedColor, PorterDuff.Mode.SRC_OVER)
        } else {
            // Si no hay color configurado, usar el color de recurso por defecto
            circleImageView.setColorFilter(
                ContextCompat.getColor(context, R.color.story_item_pressed_cover),
                PorterDuff.Mode.SRC_OVER
            )
        }
        circleImageView.invalidate()
    }

    // Aplica el color de cobertura sin oscurecer
    fun resetColorFilter() {
        // Usar el color configurado si existe
        val overlayColor = getOverlayColorFilter()
        // A transparent filter color with SRC_OVER leaves the picture unchanged, so this replaces
        // any darker tint set by applyOverlayColorFilter.
        if (overlayColor != null) {
            circleImageView.setColorFilter(overlayColor, PorterDuff.Mode.SRC_OVER)
        } else {
            circleImageView.setColorFilter(
                Color.TRANSPARENT,
                PorterDuff.Mode.SRC_OVER
            )
        }
        circleImageView.invalidate()
    }

    /**
     * Rebuilds the item from scratch for one story. storyPosition is zero-based; it only feeds the
     * spoken index and picks the first item for the asymmetric grid ratio, while storiesCount is
     * only spoken and widgetHeight matters only for FIXED. With a null theme, this sets only the
     * description, id, layout params and stored fields. No image, badges or name are added in that
     * case, and the final resetColorFilter acts on whatever image view the field already holds.
     */
    @SuppressLint("SetTextI18n", "ClickableViewAccessibility", "RtlHardcoded")
    fun bindStory(theme: ReferralStore?, storyItem: StoryItem2, widgetLayout: WidgetLayout, widgetHeight : Int? = null, storyPosition: Int, storiesCount: Int) {
        // Without this, rebinding a reused item would stack a second image, badge pair and name
        // over the old ones.
        this.removeAllViews()

        storyItem.let { state ->
            val storyData = state.story

            var contentDescription: String
            // Full-width dynamic items speak only the name; all others start with the read state
            // and position.
            if (theme?.widgetAlignment() == WidgetAlignmentEnum.FULL && widgetLayout == WidgetLayout.DYNAMIC) {
                contentDescription = storyData.name.orEmpty()
            } else {
                val readState = if (state.isSeen) "Read" else "Unread"
                // Example: the unseen story at position 2 of 8, named Pets, gives "Unread, story 3
                // of 8. Pets".
                contentDescription = "$readState, story ${storyPosition + 1} of $storiesCount. ${storyData.name.orEmpty()}"
            }

            // A live story adds the live label text, plus " and seen" once seen; a missing label
            // text or a missing theme adds nothing.
            if (storyData.live == true) {
                theme?.let { configurationHelper ->
                    // Obtener label_text
                    val labelText = (configurationHelper.themeSettings as ThemeSettings).labelText
                        ?: (configurationHelper.configuration as ConfigurationEntity?)?.itemLiveLabel
                        ?: (configurationHelper.defaults as DefaultConfiguration).itemLiveLabel

                    if (labelText != null) {
                        contentDescription += ". Story is $labelText"
                        if (state.isSeen) contentDescription += " and seen"
                    }
                }
            } else {
                // A story that is not live is handled three ways: an unseen one with the new badge
                // enabled names that badge, a seen one is called seen, and an unseen one without
                // the badge adds nothing.
                if (!state.isSeen && theme?.isNewBadgeEnabled() == true) {
                    val labelText = (theme.themeSettings as ThemeSettings).newText
                        ?: (theme.configuration as ConfigurationEntity?)?.itemNewLabel
                        ?: (theme.defaults as DefaultConfiguration).itemNewLabel
                    contentDescription += ". Story is $labelText"
                } else if (state.isSeen) {
                    contentDescription += ". Story is seen"
                }
            }
            this.contentDescription = contentDescription
        }

        id = View.generateViewId()

        // Calculate height based on layout type (Fixed -> widgetHeight, otherwise wrap content or full width)
        if (widgetLayout == WidgetLayout.FIXED) {
            // FIXED items take widgetHeight as height, falling back to wrap content when it is
            // null, and always wrap their width.
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, widgetHeight ?: ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            // Other layouts stretch their width only for FULL alignment; height wraps.
            layoutParams = LayoutParams(
                if (theme?.widgetAlignment() == WidgetAlignmentEnum.FULL) ViewGroup.LayoutParams.MATCH_PARENT
                else ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }

        // Stored before the label helpers and onLayout run, because they read theme and storyItem
        // from these fields rather than from the parameters.
        this.theme = theme
        this.storyItem = storyItem

        theme?.let { configurationHelper ->
            // Obtener colores
            val themeSettings = configurationHelper.themeSettings as ThemeSettings
            // The live badge falls back to transparent, while the new badge falls back to the
            // defaults' color.
            val liveLabelBgColor = themeSettings.labelBackgroundColor
                ?: (configurationHelper.configuration as ConfigurationEntity?)?.itemLiveBackground?.let { AttributeUtils.parseColor(it) } ?: Color.TRANSPARENT
            val newLabelBgColor = themeSettings.newBackgroundColor
                ?: (configurationHelper.configuration as ConfigurationEntity?)?.itemNewBackground?.let { AttributeUtils.parseColor(it) }
                ?: (configurationHelper.defaults as DefaultConfiguration).itemNewBackground

            // Configurar backgrounds de labels
            liveLabelBackground.setColor(liveLabelBgColor)
            // GradientDrawable takes this radius in pixels.
            liveLabelBackground.cornerRadius = 20f

            newLabelBackground.setColor(newLabelBgColor)
            newLabelBackground.cornerRadius = 20f

            // FIXED and HORIZONTAL put the item spacing on the right edge. VERTICAL splits it top
            // and bottom by integer division, so 15 becomes 7 and 7. Other alignments leave the
            // padding the view already had.
            if (widgetLayout == WidgetLayout.FIXED) {
                // Para FIXED: Padding a la derecha con el espacio entre stories
                setPadding(0, 0, configurationHelper.itemSpacing(), 0)
            } else {
                // Para otros layouts: padding según la alineación
                when (configurationHelper.widgetAlignment()) {
                    WidgetAlignmentEnum.HORIZONTAL -> {
                        // Horizontal: Padding a la derecha
                        setPadding(0, 0, configurationHelper.itemSpacing(), 0)
                    }
                    WidgetAlignmentEnum.VERTICAL -> {
                        // Vertical: Padding arriba y abajo (mitad cada uno)
                        setPadding(
                            0,
                            configurationHelper.itemSpacing() / 2,
                            0,
                            configurationHelper.itemSpacing() / 2
                        )
                    }
                    else -> {
                        // Resto: sin padding
                    }
                }
            }

            // Aplicar transparencia a items vistos si está habilitada
            alpha = if (configurationHelper.isMarkAsSeenEnabled()) {
                // Seen opacity is a percentage, so 60 gives alpha 0.6; unseen items, and every
                // item when mark-as-seen is off, stay at 1.
                if(storyItem.isSeen) {
                    val opacity = themeSettings.seenOpacity
                        ?: (configurationHelper.configuration as ConfigurationEntity?)?.itemSeenOpacity
                        ?: (configurationHelper.defaults as DefaultConfiguration).itemSeenOpacity
                    opacity * 0.01f
                } else 1f
            } else 1f
        }

        // The image and its constraints are built only with a theme. The two badge helpers are
        // called even without one, but they return at once because the stored theme is then null.
        set.apply {
            theme?.let { configurationHelper ->
                storyItem.let { state ->
                    // Circle Image View (imagen)
                    val imageView = CircleImageView(context)
                    imageView.id = View.generateViewId()

                    // Obtener radius
                    val themeSettings = configurationHelper.themeSettings as ThemeSettings
                    // Radius order: the theme value as given, then the configuration or defaults
                    // value converted from dp to pixels, then 0.
                    val radiusValue = themeSettings.storyImageBorderRadius
                        ?: AttributeUtils.dpToPx((configurationHelper.configuration as ConfigurationEntity?)?.itemRadius)?.toFloat()
                        ?: AttributeUtils.dpToPx((configurationHelper.defaults as DefaultConfiguration).storyImageBorderRadius.toInt())?.toFloat()
                        ?: 0f
                    imageView.radius = radiusValue
                    // Gap between the ring and the picture; it is also added to the name's bottom
                    // margin when the name sits on the image.
                    imageView.itemBorderPadding = configurationHelper.getItemBorderGap().toFloat()
                    // Kept out of the accessibility tree so only the container's description is
                    // read.
                    imageView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    
                    // Sistema de 3 estados
                    when {
                        // Seen is checked first, so a story that is both seen and new gets the
                        // seen ring. Only the new state uses the live border color and width. Each
                        // branch also stores the width in borderWidth for onLayout.
                        state.isSeen -> {
                            // Estado Visto
                            // Obtener seen_color
                            val borderColor = themeSettings.seenColor
                                ?: (configurationHelper.configuration as ConfigurationEntity?)?.itemSeenBorderColor?.let { AttributeUtils.parseColor(it) }
                                ?: (configurationHelper.defaults as DefaultConfiguration).itemSeenBorderColor
                            imageView.borderColor = borderColor
                            imageView.borderWidth = configurationHelper.getSeenBorderWidth()
                            borderWidth = configurationHelper.getSeenBorderWidth()
                        }

                        state.isNew -> {
                            // Estado Nuevo
                            // Obtener new_border_color
                            val borderColor = themeSettings.liveBorderColor
                                ?: (configurationHelper.configuration as ConfigurationEntity?)?.itemLiveBorderColor?.let { AttributeUtils.parseColor(it) }
                                ?: (configurationHelper.defaults as DefaultConfiguration).itemLiveBorderColor
                            imageView.borderColor = borderColor
                            imageView.borderWidth = configurationHelper.getLiveBorderWidth()
                            borderWidth = configurationHelper.getLiveBorderWidth()
                        }

                        else -> {
                            // Estado por defecto
                            val borderColor = themeSettings.storyImageBorderColor
                                ?: (configurationHelper.configuration as ConfigurationEntity?)?.itemBorderColor?.let { AttributeUtils.parseColor(it) }
                                ?: (configurationHelper.defaults as DefaultConfiguration).storyImageBorderColor
                            imageView.borderColor = borderColor
                            imageView.borderWidth = configurationHelper.getItemBorderWidth()
                            borderWidth = configurationHelper.getItemBorderWidth()
                        }
                    }

                    // From here on circleImageView is the child just created, so the badge
                    // constraints and filter methods use it.
                    circleImageView = imageView

                    // In an asymmetric grid, only position 0 has its height scaled by aspectRatio.
                    // Example: image height 100 and ratio 2 give 200 for the first item and 100
                    // for the rest.
                    val ratio =
                        if (themeSettings.gridCollectionViewBehavior is AsymmetricGridBehavior) {
                            val defaultRound = themeSettings.gridCollectionViewBehavior as AsymmetricGridBehavior
                            if (storyPosition == 0) defaultRound.aspectRatio else 1f
                        } else 1f

                    // Width comes from the theme, then the configuration dp value, then the
                    // defaults dp value; the final !! throws if dpToPx returns null.
                    addView(
                        circleImageView,
                        LayoutParams(
                            // Obtener size_image
                            themeSettings.storyImageWidth
                                ?: AttributeUtils.dpToPx((configurationHelper.configuration as ConfigurationEntity?)?.itemImgWidth)
                                ?: AttributeUtils.dpToPx((configurationHelper.defaults as DefaultConfiguration).storyImageWidth)!!,
                            (configurationHelper.getItemImageHeight() * ratio).toInt()
                        )
                    )

                    // Cloning after addView lets the set know the new child, so the connections
                    // below can target it.
                    set.clone(this@StoryItem)

                    set.connect(
                        circleImageView.id,
                        ConstraintSet.START,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.START,
                        DEFAULT_VALUE
                    )

                    set.connect(
                        circleImageView.id,
                        ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP,
                        DEFAULT_VALUE
                    )

                    // With top and bottom both tied to the parent and a fixed height, the image is
                    // centred vertically and held on the start edge.
                    set.connect(
                        circleImageView.id,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM
                    )

                    set.applyTo(this@StoryItem)

                    // Header map taken from the widget entity, cast to a String map and passed
                    // only to the downloader.
                    val headers = (configurationHelper.widget as WidgetEntity?)?.altCdnUrls
                    // Thumbnail first, then resized poster, then original poster; nothing is
                    // requested when all three are null.
                    val imageUrl = state.story.thumbnail ?: state.story.resizedPoster ?: state.story.originalPoster
                    imageUrl?.let { originalUrl ->
                        var url = originalUrl
                        // Agregar timestamp de actualización para invalidar cache después de refresh
                        try {
                            val uri = Uri.parse(url)
                            val timestamp = state.story.updatedAt
                            
                            // Verificar que no tenga ya timestamp y que updatedAt no sea nulo
                            if (uri.getQueryParameter("t") == null && timestamp != null) {
                                // Example: ".../a.jpg" becomes ".../a.jpg?t=12345". A URL that
                                // already carries t, or a story without updatedAt, is used as is,
                                // and a parse failure keeps the original string.
                                val builder = uri.buildUpon()
                                builder.appendQueryParameter("t", timestamp.time.toString())
                                url = builder.build().toString()
                            }
                        } catch (e: Exception) {
                            // Mantener URL original si hay error
                        }

                        // Buscar la imagen en memoria y luego en disco antes de descargarla
                        val bitmapCache = BitmapCache.instance.value
                        val previewView = circleImageView
                        // Both caches are keyed by the final URL, timestamp included: the memory
                        // cache by the string itself, the disk cache by a file named after
                        // url.hashCode() in imageCacheDir.
                        var bitmap: Bitmap? = bitmapCache.memoryCache[url]
                        if (bitmap == null) {
                            val cachedFile = File(CalbedexMeManager.instance.imageCacheDir, url.hashCode().toString())
                            // decodeFile returns null for a file it cannot decode, which falls
                            // through to the download branch.
                            bitmap = if (cachedFile.exists()) BitmapFactory.decodeFile(cachedFile.absolutePath) else null
                        }
                        if (bitmap != null) {
                            previewView.setImageBitmap(bitmap)
                        } else {
                            // On a miss, the download runs in GlobalScope on the IO dispatcher, so
                            // it is not bound to this view's lifetime. The returned Job is kept in
                            // the image view's tag, and loadSliderImage receives the view to fill.
                            previewView.tag = GlobalScope.launch(Dispatchers.IO) {
                                loadSliderImage(bitmapCache, url, previewView, headers as Map<String, String>?)
                            }
                        }
                    }
                }
            }

            // The new badge is added before the live badge; each helper clones the shared set
            // again, and the name constraints below may refer to both badge ids.
            setupItemNewLabel(set)
            setupItemLiveLabel(set)
        }

        // The name is built only with a theme and after both badges exist, because its top may be
        // tied to them.
        theme?.let { configurationHelper ->
            storyItem.let { state ->
                // Name Label (nombre)
                val nameLabel = AppCompatTextView(context, null)
                nameLabel.id = View.generateViewId()
                nameLabel.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                tvName = nameLabel

                // post defers text, size, color and gravity until the runnable runs on the UI
                // thread, which happens after attachment if the view is detached. Until then, the
                // label has no text.
                tvName.post {
                    // Configuración de alineación
                    val isStoryLabel = configurationHelper.namePosition() == LabelEntity.STORY_LABEL
                    tvName.apply {
                        textSize = configurationHelper.nameTextSize().toFloat()
                        text = state.story.name

                        // Obtener name_color
                        val themeSettings = configurationHelper.themeSettings as ThemeSettings
                        // Name color comes from the theme, then the configuration; it is 0, which
                        // is fully transparent, when neither is set.
                        setTextColor(
                            themeSettings.storyTitleColor
                                ?: (configurationHelper.configuration as ConfigurationEntity?)?.itemColor?.let { AttributeUtils.parseColor(it) }
                                ?: 0
                        )
                        AttributeUtils.ensureInitialized(context)
                        if (tvName.visibility == GONE || tvName.visibility == INVISIBLE) {
                            tvName.visibility = VISIBLE
                        }
                        // A name on the image is end-aligned. Otherwise it uses absolute LEFT, or
                        // RIGHT in right-to-left layouts, so it starts on the reading side.
                        gravity = when {
                            isStoryLabel -> Gravity.END
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ->
                                if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                                    Gravity.RIGHT
                                } else {
                                    Gravity.LEFT
                                }

                            else ->
                                Gravity.LEFT
                        }
                        // Once the runnable runs, this replaces the MATCH_CONSTRAINT width given
                        // at addView with MATCH_PARENT.
                        updateLayoutParams<LayoutParams> {
                            width = LayoutParams.MATCH_PARENT
                            height = LayoutParams.WRAP_CONTENT
                        }
                    }
                }

                // Added with MATCH_CONSTRAINT width so it spans between the start and end
                // connections set below.
                addView(
                    tvName,
                    LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.WRAP_CONTENT)
                )

                // clone overwrites whatever set held with the current children.
                set.clone(this@StoryItem)

                // A name on the image is inset by storyTitleHorizontalPadding dp on both sides, 12
                // by default. It is lifted from the image bottom by 10dp plus the border gap; for
                // example, density 2 and a 4px gap give 20 + 4 = 24px.
                if (configurationHelper.namePosition() == LabelEntity.STORY_LABEL) {
                    val labelName = (configurationHelper.themeSettings as ThemeSettings).storyTitleHorizontalPadding ?: 12
                    set.connect(
                        tvName.id,
                        ConstraintSet.END,
                        circleImageView.id,
                        ConstraintSet.END,
                        AttributeUtils.dpToPx(labelName)!!
                    )

                    set.connect(
                        tvName.id,
                        ConstraintSet.START,
                        circleImageView.id,
                        ConstraintSet.START,
                        AttributeUtils.dpToPx(labelName)!!
                    )

                    set.connect(
                        tvName.id,
                        ConstraintSet.BOTTOM, circleImageView.id,
                        ConstraintSet.BOTTOM,
                        AttributeUtils.dpToPx(10)!! + circleImageView.itemBorderPadding.toInt()
                    )

                } else {

                    // A name below the image shares the image's start and end edges.
                    set.connect(
                        tvName.id,
                        ConstraintSet.START,
                        circleImageView.id,
                        ConstraintSet.START,
                        DEFAULT_VALUE
                    )

                    set.connect(
                        tvName.id,
                        ConstraintSet.END,
                        circleImageView.id,
                        ConstraintSet.END,
                        DEFAULT_VALUE
                    )

                    // When the badges sit on the image's bottom edge, the name goes 4dp below the
                    // badge views and onLayout gives it the badges' upward shift; otherwise it
                    // sits 4dp below the image.
                    if (configurationHelper.liveLabelPosition() == LabelAlignmentEntity.STORY_LABEL) {
                            set.connect(
                                tvName.id,
                                ConstraintSet.TOP,
                                tvLiveLabel.id,
                                ConstraintSet.BOTTOM,
                                AttributeUtils.dpToPx(4)!!
                            )

                            set.connect(
                                tvName.id,
                                ConstraintSet.TOP,
                                tvNewLabel.id,
                                ConstraintSet.BOTTOM,
                                AttributeUtils.dpToPx(4)!!
                            )
                    } else {
                            set.connect(
                                tvName.id,
                                ConstraintSet.TOP, circleImageView.id,
                                ConstraintSet.BOTTOM,
                                AttributeUtils.dpToPx(4)!!
                            )
                    }
                }
                // Applies the name constraints together with everything cloned from the children.
                set.applyTo(this@StoryItem)

            }
        }

        // Each bind ends with the undarkened cover tint, replacing a darker one left by
        // applyOverlayColorFilter.
        resetColorFilter()
    }

    /**
     * Creates the live badge and constrains it to the image; it is shown only when the story's
     * isNew is true and the label text is not blank. It reads the stored theme and storyItem, so
     * bindStory must set them and build circleImageView first; with either one null it does
     * nothing.
     */
    @SuppressLint("SetTextI18n")
    private fun setupItemLiveLabel(constraintSet: ConstraintSet) {
        theme?.let { configurationHelper ->
            storyItem?.let { state ->

                tvLiveLabel = AppCompatTextView(context, null)
                tvLiveLabel.id = View.generateViewId()
                tvLiveLabel.textSize = configurationHelper.getLiveBadgeSize().toFloat()
                tvLiveLabel.importantForAccessibility =
                    IMPORTANT_FOR_ACCESSIBILITY_NO
                // Resolver la fuente de la etiqueta, usando la fuente por defecto si no está configurada
                val labelFont = configurationHelper.fonts?.firstOrNull { it.configProperty == "item_live_label_font" }
                // A font entry for item_live_label_font wins; without its fontId the default font
                // is used, and if that is null too the typeface stays as created.
                val font = if (labelFont?.fontId == null) {
                    configurationHelper.defaultFont()
                } else labelFont.fontId
                font?.let { tvLiveLabel.typeface = Typeface.create(it, Typeface.NORMAL) }
                AttributeUtils.ensureInitialized(tvLiveLabel.context)

                // Obtener label_text
                val themeSettings = configurationHelper.themeSettings as ThemeSettings
                val labelText = themeSettings.labelText
                    ?: (configurationHelper.configuration as ConfigurationEntity?)?.itemLiveLabel
                    ?: (configurationHelper.defaults as DefaultConfiguration).itemLiveLabel
                // The new badge requires isNew to be false, so at most one of the two badges is
                // visible at a time.
                if (state.isNew && !labelText.isBlank()) {
                    tvLiveLabel.text = labelText
                    tvLiveLabel.background = liveLabelBackground
                    tvLiveLabel.importantForAccessibility =
                        IMPORTANT_FOR_ACCESSIBILITY_NO
                    // Obtener label_text_color
                    val themeSettings = configurationHelper.themeSettings as ThemeSettings
                    tvLiveLabel.setTextColor(
                        themeSettings.liveTextColor
                            ?: (configurationHelper.configuration as ConfigurationEntity?)?.itemLiveColor?.let { AttributeUtils.parseColor(it) }
                            ?: 0
                    )
                    tvLiveLabel.visibility = VISIBLE
                    val paddingHorizontal = AttributeUtils.dpToPx(8)!!
                    val paddingVertical = AttributeUtils.dpToPx(2)!!
                    tvLiveLabel.setPadding(
                        paddingHorizontal,
                        paddingVertical,
                        paddingHorizontal,
                        paddingVertical
                    )
                } else {
                    // A hidden badge is GONE when the name uses NAME_LABEL and INVISIBLE
                    // otherwise; INVISIBLE keeps its measured box, so constraints pointing at it
                    // still have something to attach to.
                    tvLiveLabel.visibility = 
                        if (theme?.namePosition() == LabelEntity.NAME_LABEL) GONE
                        else INVISIBLE
                }

                addView(
                    tvLiveLabel,
                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                )

                // Re-cloning makes the set include this badge before its connections are added.
                constraintSet.clone(this)
                // STORY_LABEL centres the badge under the image's bottom edge, and onLayout later
                // pulls it up across that edge; otherwise it sits 8dp in from the image's
                // top-start corner.
                if (theme?.liveLabelPosition() == LabelAlignmentEntity.STORY_LABEL) {

                    constraintSet.connect(
                        tvLiveLabel.id,
                        ConstraintSet.START,
                        circleImageView.id,
                        ConstraintSet.START,
                        DEFAULT_VALUE
                    )

                        constraintSet.connect(
                            tvLiveLabel.id,
                            ConstraintSet.END,
                            circleImageView.id,
                            ConstraintSet.END,
                            DEFAULT_VALUE
                        )

                    constraintSet.connect(
                        tvLiveLabel.id,
                        ConstraintSet.TOP, circleImageView.id,
                        ConstraintSet.BOTTOM,
                        DEFAULT_VALUE
                    )

                } else {
                    constraintSet.connect(
                        tvLiveLabel.id,
                        ConstraintSet.START,
                        circleImageView.id,
                        ConstraintSet.START,
                        AttributeUtils.dpToPx(8)!!
                    )

                    constraintSet.connect(
                        tvLiveLabel.id,
                        ConstraintSet.TOP, circleImageView.id,
                        ConstraintSet.TOP,
                        AttributeUtils.dpToPx(8)!!
                    )
                }
                constraintSet.applyTo(this@StoryItem)

            }
        }
    }

    /**
     * Built the same way as the live badge. It is shown only when the new badge is enabled, the
     * story is neither new nor seen, and the text is not blank, and its text color falls back to
     * the defaults. Its placement follows liveLabelPosition, while onLayout decides its upward
     * shift from the new-label position setting.
     */
    @SuppressLint("SetTextI18n")
    private fun setupItemNewLabel(constraintSet: ConstraintSet) {
        theme?.let { configurationHelper ->
            storyItem?.let { state ->

                tvNewLabel = AppCompatTextView(context, null)
                tvNewLabel.id = View.generateViewId()
                tvNewLabel.textSize = configurationHelper.getNewBadgeSize().toFloat()
                tvNewLabel.importantForAccessibility =
                    IMPORTANT_FOR_ACCESSIBILITY_NO
                // Resolver la fuente de la etiqueta, usando la fuente por defecto si no está configurada
                val labelFont = configurationHelper.fonts?.firstOrNull { it.configProperty == "item_new_label_font" }
                val font = if (labelFont?.fontId == null) {
                    configurationHelper.defaultFont()
                } else labelFont.fontId
                font?.let { tvNewLabel.typeface = Typeface.create(it, Typeface.NORMAL) }
                AttributeUtils.ensureInitialized(tvNewLabel.context)

                tvNewLabel.apply {
                    translationY =
                        (-height.toFloat()) / 2
                }

                // Obtener new_text
                val themeSettings = configurationHelper.themeSettings as ThemeSettings
                val labelText = themeSettings.newText
                    ?: (configurationHelper.configuration as ConfigurationEntity?)?.itemNewLabel
                    ?: (configurationHelper.defaults as DefaultConfiguration).itemNewLabel
                if (configurationHelper.isNewBadgeEnabled() && !state.isNew  && !state.isSeen && !labelText.isBlank()) {
                    tvNewLabel.text = labelText
                    tvNewLabel.background = newLabelBackground

                    // Obtener new_text_color
                    val themeSettings = configurationHelper.themeSettings as ThemeSettings
                    tvNewLabel.setTextColor(
                        themeSettings.newTextColor
                            ?: (configurationHelper.configuration as ConfigurationEntity?)?.itemNewColor?.let { AttributeUtils.parseColor(it) }
                            ?: (configurationHelper.defaults as DefaultConfiguration).itemNewColor
                    )
                    tvNewLabel.visibility = VISIBLE
                    val paddingHorizontal = AttributeUtils.dpToPx(8)!!
                    val paddingVertical = AttributeUtils.dpToPx(2)!!
                    tvNewLabel.setPadding(
                        paddingHorizontal,
                        paddingVertical,
                        paddingHorizontal,
                        paddingVertical
                    )
                } else {
                    tvNewLabel.visibility = 
                        if (theme?.namePosition() == LabelEntity.NAME_LABEL) GONE
                        else INVISIBLE
                }

                addView(
                    tvNewLabel,
                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                )

                constraintSet.clone(this)
                if (theme?.liveLabelPosition() == LabelAlignmentEntity.STORY_LABEL) {

                    constraintSet.connect(
                        tvNewLabel.id,
                        ConstraintSet.START,
                        circleImageView.id,
                        ConstraintSet.START,
                        DEFAULT_VALUE
                    )

                    constraintSet.connect(
                        tvNewLabel.id,
                        ConstraintSet.END,
                        circleImageView.id,
                        ConstraintSet.END,
                        DEFAULT_VALUE
                    )

                    constraintSet.connect(
                        tvNewLabel.id,
                        ConstraintSet.TOP,
                        circleImageView.id, 
                        ConstraintSet.BOTTOM,
                        DEFAULT_VALUE
                    )

                } else {
                    constraintSet.connect(
                        tvNewLabel.id, 
                        ConstraintSet.START,
                        circleImageView.id,
                        ConstraintSet.START,
                        AttributeUtils.dpToPx(8)!!
                    )

                    constraintSet.connect(
                        tvNewLabel.id, 
                        ConstraintSet.TOP,
                        circleImageView.id,
                        ConstraintSet.TOP,
                        AttributeUtils.dpToPx(8)!!
                    )
                }
                constraintSet.applyTo(this@StoryItem)

            }
        }
    }

    /**
     * Before the children are placed, this lifts each STORY_LABEL badge by half its measured
     * height plus the ring width plus its top padding, so it straddles the image's lower edge. The
     * name gets the same shift. If both blocks run, the name keeps the new badge's offset.
     * Translation changes only where views are drawn, not the positions layout computes.
     */
    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        if (theme?.liveLabelPosition() == LabelAlignmentEntity.STORY_LABEL) {
            // measure(0, 0) uses UNSPECIFIED specs and updates only the measured size, which is
            // read below, because height is still the value from the previous layout pass.
            tvLiveLabel.measure(
                0,
                0
            )
            // Example: measured height 40, borderWidth 4 and top padding 4 give -20 - 4 - 4 = -28.
            tvLiveLabel.translationY =
                (-tvLiveLabel.measuredHeight * 0.5f) - borderWidth
            tvLiveLabel.translationY -= tvLiveLabel.paddingTop
            tvName.translationY = tvLiveLabel.translationY
        }

        // Get label position based on configuration or default
        val labelPosition = theme?.let {
            // New-badge position is the configuration value, or the default when the configuration
            // or its value is null. Without a theme it is null, which skips the block below.
            val config = it.configuration as ConfigurationEntity?
            if (config != null) {
                val position = config.itemNewLabelPosition
                if (position == null) (it.defaults as DefaultConfiguration).itemNewLabelPosition else position
            } else {
                (it.defaults as DefaultConfiguration).itemNewLabelPosition
            }
        }

        if (labelPosition?.let { LabelAlignmentEntity.of(it) } == LabelAlignmentEntity.STORY_LABEL) {
            tvNewLabel.measure(
                0,
                0
            )
            val labelOffset = (-tvNewLabel.measuredHeight * 0.5f) - borderWidth
            val paddingOffset = labelOffset - tvNewLabel.paddingTop
            tvNewLabel.translationY = paddingOffset
            tvName.translationY = paddingOffset
        }
        // Called last so the children are placed with the new translations already set.
        super.onLayout(changed, left, top, right, bottom)
    }

}
