// Stand-in for the WebEngage core SDK's HTML span parser: android.text.Html does the parsing.
package com.webengage.sdk.android.utils.htmlspanner

import android.text.Html
import android.text.Spanned

class WEHtmlParserInterface {
    fun fromHtml(html: String, textColor: Int, backgroundColor: Int, textSize: Float): Spanned {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    }
}
