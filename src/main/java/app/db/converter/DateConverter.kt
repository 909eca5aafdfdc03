/*
 * Static helpers; @JvmStatic lets Java callers use them as plain static methods.
 */
package app.db.converter

import org.json.JSONObject
import java.util.Date

/**
 * Room type conversions the DAOs inline: epoch millis to Date, and JSON-object text to a map.
 */
object DateConverter {
    @JvmStatic
    fun toDate(millis: Long?): Date? = millis?.let { Date(it) }

    @JvmStatic
    fun toLinkedHashMap(json: String?): LinkedHashMap<String, Any>? {
        if (json == null) return null
        // Throws JSONException on text that is not a JSON object. Nested objects and arrays stay
        // JSONObject and JSONArray values, and JSON nulls become JSONObject.NULL.
        val jsonObject = JSONObject(json)
        val map = LinkedHashMap<String, Any>()
        for (key in jsonObject.keys()) map[key] = jsonObject.get(key)
        return map
    }
}
