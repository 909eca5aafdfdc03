package app.inline

import android.util.JsonReader
import org.json.JSONObject
import java.io.StringReader

internal class ContentLoader(
    private val processor: PropertyProcessor,
    private val campaignId: String
) {
    suspend fun load() {
        val data = processor.propertyDetails
        val rawContent = data["content"]
        // Without a "content" entry, campaignData is null and renderContent still runs with it.
        val campaignData = if (rawContent != null) {
            val content = rawContent as Map<*, *>
            // The processor's campaignId is replaced by the id from propertyDetails. renderContent
            // below still gets the id passed to this loader.
            processor.campaignId = data["id"] as String
            // Wrap the static content so the parser can read it like a regular campaign.
            val jsonObject = JSONObject(
                mapOf(
                    "parser_type" to "static",
                    "target_view" to processor.targetViewIdentifier,
                    "content" to content
                )
            )
            val reader = JsonReader(StringReader(jsonObject.toString()))
            val parser = CampaignParser()
            parser.parse(reader, processor.targetViewIdentifier)
        } else null

        val scope = processor.defaultContentScope
        processor.renderContent(id = campaignId, campaignData = campaignData, scope = scope)
    }
}
