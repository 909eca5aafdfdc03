package R4

import java.util.Locale

/** Type converters of the story and widget tables (R8-merged converter class; the generated binding code inlines them). */
class C_2(val kind: Int)

/** Label-position converter (R8-merged converter class): "in" is 1, "out" is 2, anything else or null is 0. */
class F_2(val kind: Int) {
    companion object {
        fun h(value: String?): Int = when (value?.lowercase(Locale.ROOT)) {
            "in" -> 1
            "out" -> 2
            else -> 0
        }
    }
}
