package app.story.db

import java.util.Locale

/** Type converters of the story and widget tables; the generated binding code inlines them. */
object Converters

/** Label-position converter: "in" is 1, "out" is 2, anything else or null is 0. */
object FontConverters {
    fun toLabelPosition(value: String?): Int = when (value?.lowercase(Locale.ROOT)) {
        "in" -> 1
        "out" -> 2
        else -> 0
    }
}
