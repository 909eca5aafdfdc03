/*
 * Base for campaign UI elements that turn a PropertyConfig's string properties into settings on
 * the view held in mView. applyStyles applies margins, size, font, gravity, padding, background
 * and a click handler, in that order. applyTextStyle adds italic, underline and bold spans to a
 * TextView. When a target view id is set, clicks go to ClickHandler with kind 0, which looks the
 * campaign up by that id.
 */
package app.inline

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import kotlin.jvm.internal.Ref
import model.PropertyConfig

abstract class ViewElement(
  val targetViewId: String?, val context: Context, val data: PropertyConfig
) {
  val packageName: String
  /**
   * A subclass must assign this before getView, applyStyles or applyTextStyle is called; otherwise
   * UninitializedPropertyAccessException is thrown.
   */
  lateinit var mView: View

  init {
    packageName = context.packageName
  }

  fun getView(): View {
    return mView
  }

  open fun applyData() {}

  fun applyTextStyle() {
    // This cast fails unless the element's view is a TextView.
    val textView = getView() as TextView

    // A flag is true only for the string "true" in any letter case; a missing property gives
    // false.
    val isItal = data.properties["isItal"]?.toString().toBoolean()
    val isBold = data.properties["isBold"]?.toString().toBoolean()
    val isUnderline = data.properties["isUnderLine"]?.toString().toBoolean()

    // For italic text one space is appended before spanning, so every span also covers that extra
    // character.
    val ssb = if (isItal) {
      SpannableString(textView.text.toString() + " ")
    } else SpannableString(textView.text)

    if (isItal) {
      ssb.setSpan(StyleSpan(Typeface.ITALIC), 0, ssb.length, 0)
    }

    if (isUnderline) {
      ssb.setSpan(UnderlineSpan(), 0, ssb.length, 0)
    }

    if (isBold) {
      ssb.setSpan(StyleSpan(Typeface.BOLD), 0, ssb.length, 0)
    }

    textView.text = ssb
  }

  open fun applyStyles() {
    val properties = this.data.properties

    val margin = properties["margin"] as String?

    val mg = if (margin != null && !margin.isBlank()) {
      val mgv =
        DimensionParser.parseDimension(this.context, margin, 0)
      MarginValues(mgv, mgv, mgv, mgv)
    } else {
      MarginValues(
        DimensionParser.parseDimension(this.context, properties["ml"] as String?, 0),
        DimensionParser.parseDimension(this.context, properties["mt"] as String?, 0),
        DimensionParser.parseDimension(this.context, properties["mr"] as String?, 0),
        DimensionParser.parseDimension(this.context, properties["mb"] as String?, 0)
      )
    }

    // The view must already carry MarginLayoutParams, for example from its parent; null or plain
    // LayoutParams make this cast throw.
    val mlp = this.getView().layoutParams as ViewGroup.MarginLayoutParams
    mlp.marginStart = mg.start
    mlp.marginEnd = mg.end
    mlp.topMargin = mg.top
    mlp.bottomMargin = mg.bottom
    this.getView().layoutParams = mlp

    var height = properties["ht"] as String?

    if (this.data.type == "Image" && (height == null || height.isBlank())) {
      height = "match_parent"
    }

    val heightPx = DimensionParser.parseDimension(this.context, height, ViewGroup.LayoutParams.WRAP_CONTENT)

    var width = properties["wd"] as String?
    if (this.data.type == "Image" && (width == null || width.isBlank())) {
      width = "match_parent"
    }

    val widthPx = DimensionParser.parseDimension(this.context, width, ViewGroup.LayoutParams.WRAP_CONTENT)

    val lp: ViewGroup.LayoutParams = this.getView().layoutParams

    lp.height = heightPx
    lp.width = widthPx

    this.getView().layoutParams = lp
    val af = properties["af"] as String?

    if (af != null && !af.isBlank()) {
      // a font file may be shipped either as a raw or as a font resource
      val fileId = this.context.resources.getIdentifier(af, "raw", this.packageName).takeIf { it != 0 }
        ?: this.context.resources.getIdentifier(af, "font", this.packageName)

      try {
        // When neither a raw nor a font resource matches, the name is tried as a font family; any
        // exception is ignored and the typeface stays as it was.
        val tf = if (fileId != 0) {
          ResourcesCompat.getFont(this.context, fileId)
        } else {
          Typeface.create(af, Typeface.NORMAL)
        }

        // Only AppCompatButton and AppCompatTextView views receive the typeface.
        if (this::mView.isInitialized) {
          getView().let { v ->
            when (v) {
              is AppCompatButton -> {
                v.typeface = tf
              }

              is AppCompatTextView -> {
                v.typeface = tf
              }
            }
          }
        }
      } catch (_: Exception) {
      }
    }

    val params: ViewGroup.LayoutParams? = if (this::mView.isInitialized) getView().layoutParams else null

    val pos = properties["pos"] as String?

    if (pos != null) {
      var gravity = 0
      // Tokens separated by "|" are looked up in GravityConstants.gravityMap and OR-ed together;
      // unknown tokens are skipped, and if none match the gravity is left alone.
      for (word in pos.split("|")) {
        val g = GravityConstants.gravityMap[word]
        if (g != null) {
          gravity = gravity or g
        }
      }

      if (gravity != 0) {
        // Gravity is set only on LinearLayout or FrameLayout params; other params are reassigned
        // unchanged.
        if (getView().layoutParams is LinearLayout.LayoutParams) {
          (params as LinearLayout.LayoutParams).gravity = gravity
        } else if (getView().layoutParams is FrameLayout.LayoutParams) {
          (params as FrameLayout.LayoutParams).gravity = gravity
        }

        getView().layoutParams = params
      }
    } else {
      getView().layoutParams = params
    }

    //Padding

    val pdg = properties["padding"] as String?
    val pd = if (pdg != null && !pdg.isBlank()) {
      val pdgv = DimensionParser.parseDimension(this.context, pdg, 0)
      PaddingValues(pdgv, pdgv, pdgv, pdgv, 0, 0)
    } else {
      PaddingValues(
        DimensionParser.parseDimension(
          this.context, properties["paddingLeft"] as String?, 0
        ), DimensionParser.parseDimension(
          this.context, properties["paddingTop"] as String?, 0
        ), DimensionParser.parseDimension(
          this.context, properties["paddingRight"] as String?, 0
        ), DimensionParser.parseDimension(
          this.context, properties["paddingBottom"] as String?, 0
        ), DimensionParser.parseDimension(
          this.context, properties["paddingStart"] as String?, 0
        ), DimensionParser.parseDimension(
          this.context, properties["paddingEnd"] as String?, 0
        )
      )
    }

    // Padding is applied only when the resolved start or end is positive, and it is set relative
    // to layout direction.
    if (pd.end > 0 || pd.start > 0) {
      getView().setPaddingRelative(
        pd.start, pd.top, pd.end, pd.bottom
      )
    }

    try {
      val bg = properties["bg"] as? String

      // CardView views are excluded. Only values starting with "#" are parsed; any other value, or
      // a colour that fails to parse, throws inside the try and is ignored, leaving the background
      // unchanged.
      if (bg != null && !bg.isBlank() && getView() !is CardView) {
        getView().setBackgroundColor(
          (if (bg.startsWith("#")) runCatching { Color.parseColor(bg) }.getOrNull()!! else "") as Int
        )

      }
    } catch (_: Exception) {
    }

    if (targetViewId != null) {
      val onclick = properties["aUrl"] as String?

      var actionUrl: String? = onclick

      // without a usable action URL the element type is used as the link
      actionUrl = if (actionUrl == null || actionUrl.isEmpty() || actionUrl.equals("null", ignoreCase = true)) {
        data.type
      } else actionUrl

      // The URL is wrapped in Ref.ObjectRef because ClickHandler's kind-0 branch reads its
      // deeplink from that wrapper.
      val ref = Ref.ObjectRef<String?>().apply {
        element = actionUrl
      }

      // After the fallback to data.type, the listener is skipped only when the type is also null
      // or empty.
      if (!ref.element.isNullOrEmpty()) {
        getView().setOnClickListener(ClickHandler(0, this, ref))
      }
    }
  }
}
