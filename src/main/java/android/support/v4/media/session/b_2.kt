package android.support.v4.media.session

/**
 * Playback controller of a shown story: pause, resume and close requested by the host app.
 * The manager's controller forwards to the callback the open viewer registers.
 */
abstract class b_2 {
    abstract fun pause(controlsVisibility: Int)

    abstract fun resume(displayMode: Int)

    abstract fun close()

    /**
     * JSON readers of the backend parsers (ConfigParser, MeasurementCallback): a missing key or a
     * null value gives the default.
     */
    companion object {
        @JvmStatic
        fun K(key: String, json: org.json.JSONObject): org.json.JSONObject? = json.optJSONObject(key)

        @JvmStatic
        fun M(json: org.json.JSONObject, key: String, default: String?): String? =
            if (json.isNull(key)) default else json.optString(key, default)

        @JvmStatic
        fun J(key: String, json: org.json.JSONObject, default: Int): Int = json.optInt(key, default)

        @JvmStatic
        fun I(json: org.json.JSONObject, key: String, default: Boolean): Boolean = json.optBoolean(key, default)

        @JvmStatic
        fun L(key: String, json: org.json.JSONObject): Long = json.optLong(key, 0L)
    }
}
