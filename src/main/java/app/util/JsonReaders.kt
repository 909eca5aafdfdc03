/*
 * Thin static wrappers over org.json's opt methods, so a missing key gives a default instead of an
 * exception.
 */
package app.util

/**
 * JSON readers of the backend parsers (ConfigParser, MeasurementCallback): a missing key or a
 * null value gives the default.
 */
object JsonReaders {
    @JvmStatic
    fun optObject(key: String, json: org.json.JSONObject): org.json.JSONObject? = json.optJSONObject(key)

    @JvmStatic
    fun optString(json: org.json.JSONObject, key: String, default: String?): String? =
        if (json.isNull(key)) default else json.optString(key, default)

    @JvmStatic
    fun optInt(key: String, json: org.json.JSONObject, default: Int): Int = json.optInt(key, default)

    @JvmStatic
    fun optBoolean(json: org.json.JSONObject, key: String, default: Boolean): Boolean = json.optBoolean(key, default)

    /**
     * A missing or non-numeric value gives 0.
     */
    @JvmStatic
    fun optLong(key: String, json: org.json.JSONObject): Long = json.optLong(key, 0L)
}
