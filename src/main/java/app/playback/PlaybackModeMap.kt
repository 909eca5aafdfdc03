/*
 * Each table is indexed by the code itself, and the tables differ: code 1 gives "LEFT" for widget
 * titles but "CENTER" for item text. widgetTypeName delegates to UrlBuilder.
 */
package app.playback

import app.util.UrlBuilder

/**
 * Printable names of the Int codes kept in the theme configuration; 0 or an unknown code gives "null".
 */
object PlaybackModeMap {
    /**
     * For example, 2 gives "RIGHT" and 4 gives "null".
     */
    fun widgetTitleAlignName(code: Int) = arrayOf("null", "LEFT", "RIGHT", "CENTER").getOrElse(code) { "null" }

    fun storyTextPositionName(code: Int) = arrayOf("null", "UNDEFINED", "INLINE", "OUTSIDE_RIGHT").getOrElse(code) { "null" }

    fun itemTextAlignName(code: Int) = arrayOf("null", "CENTER", "LEFT", "RIGHT").getOrElse(code) { "null" }

    fun labelPositionName(code: Int) = arrayOf("null", "IN", "OUT").getOrElse(code) { "null" }

    fun widgetTypeName(code: Int) = UrlBuilder.typeName(code)
}
