/*
 * Turns dimension strings into integer pixel sizes and keeps results in a shared 20-entry LRU
 * cache keyed by the raw input string, so a repeated string skips conversion. parseDimension picks
 * the unit from the last two characters. It converts dp and unitless numbers through
 * toPixelsCached and stores sp and px results directly. The cache starts with match_parent and
 * wrap_content, so those strings map to the LayoutParams constants while those entries stay in the
 * cache.
 */
package app.inline

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup

import android.util.LruCache

/**
 * Parses dimension strings ("12dp", "10sp", "4px" or plain numbers) into sizes, caching the results.
 */
object DimensionParser {

    /**
     * LruCache counts entries here, so the two preloaded keys are ordinary entries and are evicted
     * once 20 more recently used keys push them out.
     */
    val sizeCache = LruCache<String, Int>(20).apply {
        put("match_parent", ViewGroup.LayoutParams.MATCH_PARENT)
        put("wrap_content", ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Null or blank input returns default without touching the cache, and any exception thrown
     * while parsing also returns default.
     */
    fun parseDimension(context: Context, value: String?, default: Int): Int {
        if (value.isNullOrBlank()) {
            return default
        }

        try {
            // The suffix check is case-sensitive, so "12DP" takes the unitless branch, where
            // toIntOrNull fails and default is converted as dp.
            if (value.endsWith("dp") || value.endsWith("sp") || value.endsWith("px")) {
                val cached = sizeCache[value]
                if (cached != null) {
                    return cached
                }
                val numericStr = value.substring(0, value.length - 2)
                // A non-integer number such as "1.5dp" falls back to default, which is then
                // converted in the given unit and cached under "1.5dp".
                val number = numericStr.toIntOrNull() ?: default
                val type = value.substring(value.length - 2, value.length)

                return when (type) {
                    "dp" -> {
                        // Example: "12dp" on a display with density 2.0 gives 24 pixels, cached
                        // under "12dp".
                        toPixelsCached(number, value, context)
                    }
                    "sp" -> {
                        // sp values are cached unscaled
                        sizeCache.put(value, number)
                        sizeCache[value] ?: 0
                    }
                    "px" -> {
                        // In px the number comes back unchanged.
                        sizeCache.put(value, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, number.toFloat(), context.resources.displayMetrics).toInt())
                        sizeCache[value] ?: 0
                    }
                    else -> default
                }
            } else {
                try {
                    val cached = sizeCache[value]
                    if (cached == null) {
                        // Unitless strings are treated as dp: "16" at density 3.0 becomes 48. A
                        // non-numeric string converts default as dp instead.
                        val number = value.toIntOrNull() ?: default
                        return toPixelsCached(number, value, context)
                    }
                    return cached
                } catch (e: Exception) {
                    return default
                }
            }
        } catch (e: Exception) {
            return default
        }
    }

    /**
     * Multiplies dp by the display density through applyDimension, then truncates toward zero with
     * toInt. The result is stored under key and read back from the cache.
     */
    fun toPixelsCached(dp: Int, key: String, context: Context): Int {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
        sizeCache.put(key, px)
        return sizeCache[key] ?: 0
    }


}
