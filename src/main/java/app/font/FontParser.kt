/*
 * Null input gives null; any missing key becomes a null field through optString's null fallback.
 */
package app.font

import org.json.JSONObject
import widget.Font

/**
 * Reads a font object of the widget configuration ({"type", "family", "fontId"}).
 */
object FontParser {
    fun parse(json: JSONObject?): Font? = json?.let {
        Font(it.optString("type", null), it.optString("family", null), it.optString("fontId", null))
    }
}
