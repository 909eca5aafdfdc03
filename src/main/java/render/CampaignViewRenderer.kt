/*
 * Turns a campaign's PropertyConfig tree into Android views inside the inline layout. render
 * builds the whole tree, and getView returns null until render has finished. Each element is
 * created by its type and added to its parent at once. A Card's children are added recursively
 * into the card's own view.
 */
package render

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import app.inline.DeferredValue
import app.inline.ImageElement
import app.inline.R
import app.inline.RenderEngine
import app.inline.StyledElement
import app.drawable.RoundedDrawable
import app.ui.BitmapCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.PropertyConfig

/**
 * Builds a campaign's views: inflates the inline layout (R.layout.inline_property_view, through DeferredValue)
 * and adds one element per child of the layout tree ("Image" with its bitmap, "Button", "Card" with its own children, else text).
 */
internal class CampaignViewRenderer(
    val campaignName: String,
    val campaignScope: CoroutineScope,
    val context: Context,
    val parent: ViewGroup,
    val config: PropertyConfig,
    val engine: RenderEngine
) {
    private var view: View? = null

    suspend fun render() {
        // The DeferredValue result is cast to ViewGroup. The elements container must exist in it,
        // otherwise findViewById returns null and the cast throws.
        val root = DeferredValue(this, 0).invoke() as ViewGroup
        val elements = root.findViewById<View>(R.id.inline_property_elements) as ViewGroup
        for (child in config.children) addElement(child, elements)
        // The view is assigned last, so getView stays null until every element has been added.
        view = root
    }

    fun getView(): View? = view

    private suspend fun addElement(config: PropertyConfig, parent: ViewGroup) {
        val id = engine.targetViewIdentifier
        val element = when (config.type) {
            "Image" -> ImageElement(id, context, config, AppCompatImageView(context))
            "Button" -> StyledElement(id, context, config, AppCompatButton(context))
            "Card" -> StyledElement(id, context, config, CardView(context))
            else -> StyledElement(id, context, config, AppCompatTextView(context))
        }
        parent.addView(element.getView())
        // An image element shows the bitmap at its "url", drawn with the corner radius ViewLayoutListener sets.
        val url = config.properties["url"] as? String
        // A blank or missing url skips the download, and a null bitmap leaves the image view
        // empty.
        if (config.type == "Image" && !url.isNullOrBlank()) {
            withContext(Dispatchers.IO) { BitmapCache.downloadBitmap(url) }?.let {
                (element.getView() as AppCompatImageView).setImageDrawable(RoundedDrawable(it))
            }
        }
        if (config.type == "Card") {
            element.applyData()
            // A card's children go into the card's own view, so nesting follows the depth of the
            // tree.
            for (child in config.children) addElement(child, element.getView() as ViewGroup)
        }
    }
}
