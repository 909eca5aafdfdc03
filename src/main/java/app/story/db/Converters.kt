/*
 * Two converter holders; only FontConverters has code.
 */
package app.story.db

import java.util.Locale

/** Type converters of the story and widget tables (the binding code inlines them). */
class Converters(val kind: Int)

/** Label-position converter: "in" is 1, "out" is 2, anything else or null is 0. */
class FontConverters(val kind: Int) {
    companion object {
        /**
         * Matching ignores case under Locale.ROOT, so "IN" and "In" give 1 in any device locale.
         */
        fun toLabelPosition(value: String?): Int = when (value?.lowercase(Locale.ROOT)) {
            "in" -> 1
            "out" -> 2
            else -> 0
        }
    }
}
