// Stand-in for the geolocator plugin's ErrorCodes (named O0.t_2 by WidgetConfigDao_Impl's merged handler), by unboxed code.
package O0

/** Error codes (b) and their descriptions (a). */
object t_2 {
    private val codes = arrayOf(
        "ACTIVITY_MISSING", "ERROR_WHILE_ACQUIRING_POSITION", "LOCATION_SERVICES_DISABLED",
        "PERMISSION_DEFINITIONS_NOT_FOUND", "PERMISSION_DENIED", "PERMISSION_REQUEST_IN_PROGRESS"
    )

    fun b(code: Int): String = codes[code - 1]

    /**
     * Here just the code in lower case; geolocator gives full explanatory sentences.
     */
    fun a(code: Int): String = codes[code - 1].lowercase().replace('_', ' ')
}
