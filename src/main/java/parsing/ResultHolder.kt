package parsing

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
            text(json, "handle"), text(json, "name"), text(json, "url"),
            if (json.has("live")) json.getBoolean("live") else null,
            text(json, "originalPoster"), text(json, "resizedPoster"), text(json, "thumbnail"),
            text(json, "posterPortrait"), text(json, "posterLandscape"), text(json, "posterSquare"),
            text(json, "content"), text(json, "deeplink"),
            if (json.has("published")) json.getBoolean("published") else null,
            if (json.has("publishedAt")) Date(json.getLong("publishedAt")) else null,
            if (json.has("updatedAt")) Date(json.getLong("updatedAt")) else null,
            text(json, "storyType")?.let { AdType.valueOf(it) } ?: AdType.DEFAULT,
            if (json.has("position")) json.getInt("position") else null
        )
    }

    fun parseAd(json: JSONObject): Story = storyFromJson(json)

    private fun text(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.getString(key)
}
