/*
 * Small types shared by the inline renderer: the tracker contract, px margin and padding holders,
 * and a map from lowercase gravity names to Gravity flags.
 */
package app.inline

import android.view.Gravity

/** Visibility state of a placeholder run that the control-group listener reads and sets. */
interface AnalyticsTracker {
    var visible: Boolean
    val targetViewIdentifier: String
}

/** Margins of an element, in px. */
internal class MarginValues(val start: Int, val top: Int, val end: Int, val bottom: Int)

/** Paddings of an element, in px; start and end fall back to left and right. */
internal class PaddingValues(left: Int, val top: Int, right: Int, val bottom: Int, start: Int, end: Int) {
    /**
     * Only a positive start wins. For example, left 8 with start 0 gives 8, and with start 4 gives
     * 4; a negative start also falls back to left.
     */
    val start = if (start > 0) start else left
    val end = if (end > 0) end else right
}

internal object GravityConstants {
    /**
     * Keys are matched exactly, so "Left" or "centre" finds nothing and the lookup gives null.
     */
    val gravityMap: Map<String, Int> = mapOf(
        "left" to Gravity.LEFT,
        "right" to Gravity.RIGHT,
        "top" to Gravity.TOP,
        "bottom" to Gravity.BOTTOM,
        "center" to Gravity.CENTER,
        "center_vertical" to Gravity.CENTER_VERTICAL,
        "center_horizontal" to Gravity.CENTER_HORIZONTAL,
        "start" to Gravity.START,
        "end" to Gravity.END
    )
}
