/*
 * Styles button, card and text inline elements from a PropertyConfig, and the constructor overload
 * fixes the mode: 0 for a button, 1 for a card, 2 for text. The button and text constructors set
 * mView and then queue applyData on the main dispatcher. The card constructor makes the card
 * visible and queues nothing. applyData switches on mode and sizes values with DimensionParser. It
 * renders HTML text with WEHtmlParserInterface and hands size-dependent work to
 * ButtonStyleListener or to ViewLayoutListener in mode 0.
 */
package app.inline

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView

import com.webengage.sdk.android.utils.htmlspanner.WEHtmlParserInterface

import model.PropertyConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * StyledElement handles non-image UI elements: buttons, text views and cards.
 */
class StyledElement : ViewElement {

    /**
     * Holds the supplied view. Card mode replaces it with mView; button and text modes keep
     * whatever was passed, including null.
     */
    @get:JvmName("getSuppliedView") @set:JvmName("setSuppliedView")
    var view: View?
    val mode: Int

    /**
     * Button mode 0; view keeps the argument as passed, even when mView is a newly created button.
     */
    constructor(id: String, context: Context, data: PropertyConfig, view: AppCompatButton?) : super(id, context, data){
        this.mode = 0
        this.view = view
        mView = view ?: AppCompatButton(context)
        // Queued on the main thread, so applyData sees the fully constructed element.
        CoroutineScope(Dispatchers.Main).launch{
            applyData()
        }

    }

    /**
     * Card mode 1; styling from data is applied only when applyData runs.
     */
    constructor(id: String, context: Context, data: PropertyConfig, view: CardView?) : super(id, context, data){
        this.mode = 1
        this.view = view
        mView = view ?: CardView(context)
        // view is reassigned to mView so that the "view as CardView" casts here and in
        // ViewLayoutListener find a card even when null was passed.
        val cardView = getView() as CardView
        this.view = cardView
        cardView.visibility = View.VISIBLE
    }

    /**
     * Text mode 2; like the button constructor, it queues applyData after setting mView.
     */
    constructor(id: String, context: Context, data: PropertyConfig, view: AppCompatTextView?) : super(id, context, data){
        this.mode = 2
        this.view = view
        mView = view ?: AppCompatTextView(context)
        CoroutineScope(Dispatchers.Main).launch{
            applyData()
        }
    }

    override fun applyData() {
        super.applyData()
        val ctx = context
        val config = data
        // Any mode other than 0 or 1 takes the text path.
        when (mode) {
            0 -> {
                // 1. Text Size
                val textSizeStr = config.properties["textSize"]?.toString()
                val button = getView() as AppCompatButton
                // The textSize setter reads its value as sp, while parseDimension returns pixels
                // for dp and unitless input. For example, "12dp" at density 2.0 yields 24, applied
                // as 24sp. "12sp" is cached unscaled and gives 12, and a missing size gives the
                // default of 12 unconverted.
                button.textSize = DimensionParser.parseDimension(ctx, textSizeStr, 12).toFloat()

                // 2. Text Content via WEHtmlParserInterface (using ?: for null safety)
                val textContent = (config.properties["text"]?.toString() ?: "").trim()
                if (textContent.isNotEmpty()) {
                    if(!textContent.isBlank()){
                        val parser = WEHtmlParserInterface()
                        // The parser receives the button's current text color, solid color and
                        // pixel text size, so the rendered spans start from the styling already
                        // applied.
                        val spanned = parser.fromHtml(textContent, button.currentTextColor, button.solidColor, button.textSize)
                        button.text = spanned.trim()
                    }
                    // An unparseable "tc" color becomes null and leaves the text color unchanged.
                    val textColor = config.properties["tc"]?.toString()?.let {
                        try { Color.parseColor(it) } catch (e: Throwable){null}
                    }
                    if(textColor != null){
                        (getView() as AppCompatButton).setTextColor(textColor)
                    }
                } else {
                    // Empty text hides the button, and "tc" is not applied.
                    button.visibility = View.GONE
                }

                // 3. All Caps
                config.properties["textAllCaps"]?.let { (getView() as AppCompatButton).isAllCaps = it as Boolean }

                // 4. Base styling, then the layout listener on the button
                applyStyles()
                (getView() as AppCompatButton).viewTreeObserver.addOnGlobalLayoutListener(ButtonStyleListener(this))
            }
            1 -> {
                // 5. Card Radius ("h/2" means half of the measured height)
                val borderRadius = Ref.ObjectRef<String?>()
                borderRadius.element = config.properties["cr"] as? String
                val radiusValue = borderRadius.element
                // Relies on the card constructor having replaced view with mView, so this cast
                // finds a card.
                val cardView = view as CardView
                if (radiusValue.isNullOrBlank()) {
                    cardView.radius = 0f
                } else {
                    // "h/2" cannot be resolved before layout. ViewLayoutListener mode 0 later
                    // formats half the pixel height as a dp string, so a 120px-tall card at
                    // density 2.0 becomes "60dp" and a 120px radius.
                    if(borderRadius.element == "h/2"){
                        cardView.viewTreeObserver.addOnGlobalLayoutListener(ViewLayoutListener(0, this, borderRadius))
                    }else{
                        // Any other radius string is parsed directly, and unparseable input yields
                        // 0.
                        val borderRadiusPx = DimensionParser.parseDimension(ctx, borderRadius.element, 0)
                        cardView.radius = borderRadiusPx.toFloat()
                    }

                }

                // 6. Elevation/Shadow
                val shadow = config.properties["shdw"] as? String
                if (shadow.isNullOrBlank()) {
                    cardView.cardElevation = 0f
                } else {
                    // The default of 10 applies only on failure. An exception returns 10 as is,
                    // and a bad number with a unit, such as "xdp", converts 10 in that unit.
                    val shadowPx = DimensionParser.parseDimension(ctx, shadow, 10)
                    cardView.cardElevation = shadowPx.toFloat()
                }

                // 7. Card Background
                val bgColor = config.properties["bg"] as? String
                try {
                    if(!bgColor.isNullOrBlank()){
                        // An invalid color yields null, so the card background stays unchanged.
                        val bgColorInt = try { Color.parseColor(bgColor) } catch (e: Throwable){null}
                        bgColorInt?.let{
                            cardView.setCardBackgroundColor(it)
                        }
                    }
                } catch (e: Exception) {
                }
            }
            else -> {
                // 1. Text Size
                val textSizeStr = config.properties["textSize"]?.toString()
                // Same sp interpretation as the button size, with 14 returned unconverted when
                // "textSize" is missing.
                val textSizePx = DimensionParser.parseDimension(ctx, textSizeStr, 14)
                (getView() as AppCompatTextView).textSize = textSizePx.toFloat()

               val textColor = config.properties["tc"]?.toString()?.let {
                   try { Color.parseColor(it) } catch (e: Throwable){null}
               }
                if(textColor != null){
                    (getView() as AppCompatTextView).setTextColor(textColor)
                }

                applyStyles()

                (getView() as AppCompatTextView).textAlignment = View.TEXT_ALIGNMENT_CENTER
                config.properties["textAlignment"]?.let {
                   val alignment = when(it as String){
                        "right" -> { View.TEXT_ALIGNMENT_VIEW_END }
                        "center" -> { View.TEXT_ALIGNMENT_CENTER }
                        "left" -> { View.TEXT_ALIGNMENT_VIEW_START }
                        else -> {
                            View.TEXT_ALIGNMENT_VIEW_START
                        }
                    }
                    (getView() as AppCompatTextView).textAlignment = alignment
                }

                // 2. Text Content via WEHtmlParserInterface (a trailing space is always appended)
                val textContent = (config.properties["text"]?.toString() ?: "") + " "
                if (textContent.isNotEmpty()) {
                    (getView() as AppCompatTextView).run {
                        val parser = WEHtmlParserInterface()
                        val spanned = parser.fromHtml(textContent, currentTextColor, solidColor, textSize)
                        // The appended space becomes part of the rendered text.
                        text = spanned

                        // A missing, non-numeric or non-positive "mxl" leaves maxLines unchanged.
                        val maxLine = config.properties["mxl"]?.toString()?.toIntOrNull() ?: 0
                        if(maxLine > 0){
                            maxLines = maxLine
                        }
                    }
                    // Runs after the text is set, so the text style acts on the rendered content.
                    applyTextStyle()
                } else {
                    (view as AppCompatTextView?)?.visibility = View.GONE
                }

               // Unlisted "lbm" values fall back to truncating at the end; a missing key leaves
               // ellipsize unchanged.
               config.properties["lbm"]?.let{
                   when(it as String){
                       "truncateHead" -> {
                           (getView() as AppCompatTextView).ellipsize = TextUtils.TruncateAt.START
                       }
                       "truncateTrail" -> {
                           (getView() as AppCompatTextView).ellipsize = TextUtils.TruncateAt.END
                       }
                       "truncateMiddle" -> {
                           (getView() as AppCompatTextView).ellipsize = TextUtils.TruncateAt.MIDDLE
                       }
                       else -> {
                           (getView() as AppCompatTextView).ellipsize = TextUtils.TruncateAt.END
                       }
                   }
               }


            }
        }
    }
}
