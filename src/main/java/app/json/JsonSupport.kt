/*
 * encode flattens one StoryEntity into an ordered map, and toJson hands any map, list or scalar to
 * org.json. Call encode on each story first, because encode returns a list of stories unchanged.
 */
package app.json

import app.model.StoryEntity
import org.json.JSONObject

/**
 * Story payloads for Flutter and the story page: encode turns a story into a map of its public
 * fields (dates as epoch milliseconds), toJson turns that into a JSON element.
 */
object JsonSupport {
    /**
     * Dates become epoch millis and storyType becomes its name; both are null when absent. For
     * example, a publishedAt at the epoch start gives 0.
     */
    fun encode(value: Any?): Any? = when (value) {
        is StoryEntity -> linkedMapOf(
            "id" to value.id, "widgetId" to value.widgetId, "handle" to value.handle, "name" to value.name,
            "url" to value.url, "live" to value.live, "tags" to value.tags, "contentType" to value.contentType,
            "originalPoster" to value.originalPoster, "resizedPoster" to value.resizedPoster,
            "thumbnail" to value.thumbnail, "posterPortrait" to value.posterPortrait,
            "posterLandscape" to value.posterLandscape, "posterSquare" to value.posterSquare,
            "deeplink" to value.deeplink, "published" to value.published,
            "publishedAt" to value.publishedAt?.time, "updatedAt" to value.updatedAt?.time,
            "storyType" to value.storyType?.name, "position" to value.position
        )
        else -> value
    }

    /**
     * wrap returns null for an object it cannot convert, such as a raw StoryEntity, and that null
     * becomes JSONObject.NULL.
     */
    fun toJson(value: Any?): Any = JSONObject.wrap(value) ?: JSONObject.NULL

    // Nothing to set up: org.json needs no configuration.
    fun format() = Unit
}
