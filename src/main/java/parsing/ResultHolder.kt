package parsing

import android.support.v4.media.session.b_2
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
            b_2.M(json, "handle", null), b_2.M(json, "name", null), b_2.M(json, "url", null),
            if (json.has("live")) json.getBoolean("live") else null,
            b_2.M(json, "originalPoster", null), b_2.M(json, "resizedPoster", null), b_2.M(json, "thumbnail", null),
            b_2.M(json, "posterPortrait", null), b_2.M(json, "posterLandscape", null), b_2.M(json, "posterSquare", null),
            b_2.M(json, "content", null), b_2.M(json, "deeplink", null),
            if (json.has("published")) json.getBoolean("published") else null,
            if (json.has("publishedAt")) Date(json.getLong("publishedAt")) else null,
            if (json.has("updatedAt")) Date(json.getLong("updatedAt")) else null,
            b_2.M(json, "storyType", null)?.let { AdType.valueOf(it) } ?: AdType.DEFAULT,
            if (json.has("position")) json.getInt("position") else null
        )
    }

    fun parseAd(json: JSONObject): Story = storyFromJson(json)
}
