/*
 * parse first reads the whole JSON value into plain maps, lists and scalars with readValue. It
 * then maps the top-level object to CampaignData and the layout tree to nested PropertyConfig
 * nodes through toConfig. It returns null when the top level is not an object or has no object
 * under "content". Missing variation, experiment and name values become empty strings.
 */
package app.inline

import android.util.JsonReader
import android.util.JsonToken
import model.CampaignData
import model.PropertyConfig

/**
 * Reads a campaign reply ({"propertyId", "variationId", "experimentId", "name", "content": layout}) or the static
 * default-content wrapper ({"parser_type": "static", "target_view", "content": layout}). A layout node is
 * {"id", "type", "properties": {...}, "children": [...], "extras": {...}}.
 */
internal class CampaignParser {
    fun parse(reader: JsonReader, targetViewId: String): CampaignData? {
        val json = readValue(reader) as? Map<*, *> ?: return null
        val content = json["content"] as? Map<*, *> ?: return null
        return CampaignData(
            targetViewId = json["target_view"] as String? ?: targetViewId,
            propertyId = json["propertyId"]?.toString() ?: targetViewId,
            variationId = json["variationId"]?.toString() ?: "",
            experimentId = json["experimentId"]?.toString() ?: "",
            name = json["name"]?.toString() ?: "",
            config = toConfig(content)
        )
    }

    private fun toConfig(node: Map<*, *>): PropertyConfig = PropertyConfig(
        id = node["id"]?.toString() ?: "",
        type = node["type"] as String?,
        properties = (node["properties"] as? Map<String, Any?>) ?: emptyMap(),
        children = (node["children"] as? List<*>)?.map { toConfig(it as Map<*, *>) } ?: emptyList(),
        extras = node["extras"] as? Map<String, Any?>
    )

    private fun readValue(reader: JsonReader): Any? = when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> {
            val map = LinkedHashMap<String, Any?>()
            reader.beginObject()
            // Recurses once per nesting level and keeps the keys in the reply's order.
            while (reader.hasNext()) map[reader.nextName()] = readValue(reader)
            reader.endObject()
            map
        }
        JsonToken.BEGIN_ARRAY -> {
            val list = ArrayList<Any?>()
            reader.beginArray()
            while (reader.hasNext()) list.add(readValue(reader))
            reader.endArray()
            list
        }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        // Numbers that fit an Int stay Int and others become Double: 7 gives 7, 7.0 gives 7.0, and
        // 3000000000 gives 3.0E9.
        JsonToken.NUMBER -> reader.nextString().let { it.toIntOrNull() ?: it.toDouble() }
        // nextNull consumes the token, and the caller then stores a null value.
        JsonToken.NULL -> reader.nextNull().let { null }
        else -> reader.nextString()
    }
}
