/*
 * Reads a story JSON object field by field into a Story. Ad items use the same path.
 */
package parsing

import app.util.JsonReaders
import app.ads.AdType
import org.json.JSONObject
import widget.Story
import java.util.Date

/**
 * Builds a backend story (or ad item) from its JSON; the keys are the field names. Absent values
 * stay null, dates are epoch milliseconds.
 */
object ResultHolder {
    fun storyFromJson(json: JSONObject): Story {
        val tags = json.optJSONArray("tags")
        return Story(
            json.optLong("id", 0L),
            List(tags?.length() ?: 0) { tags!!.getString(it) },
            JsonReaders.optString(json, "handle", null), JsonReaders.optString(json, "name", null), JsonReaders.optString(json, "url", null),
            if (json.has("live")) json.getBoolean("live") else null,
            JsonReaders.optString(json, "originalPoster", null), JsonReaders.optString(json, "resizedPoster", null), JsonReaders.optString(json, "thumbnail", null),
            JsonReaders.optString(json, "posterPortrait", null), JsonReaders.optString(json, "posterLandscape", null), JsonReaders.optString(json, "posterSquare", null),
            JsonReaders.optString(json, "content", null), JsonReaders.optString(json, "deeplink", null),
            if (json.has("published")) json.getBoolean("published") else null,
            if (json.has("publishedAt")) Date(json.getLong("publishedAt")) else null,
            if (json.has("updatedAt")) Date(json.getLong("updatedAt")) else null,
            JsonReaders.optString(json, "storyType", null)?.let { AdType.valueOf(it) } ?: AdType.DEFAULT,
            if (json.has("position")) json.getInt("position") else null
        )
    }

    /**
     * Ads have the same shape as stories, so they are parsed the same way.
     */
    fun parseAd(json: JSONObject): Story = storyFromJson(json)
}
