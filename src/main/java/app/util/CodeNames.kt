package app.util

/**
 * Names of the SDK's Int-coded enums (region, error type, error object type); an unknown code
 * gives "null".
 */
object CodeNames {
    /** Region: 1 EU, 2 US, 3 DEV. */
    fun regionName(region: Int) = arrayOf("null", "EU", "US", "DEV").getOrElse(region) { "null" }

    /** Error type: 1 network, 2 parsing, 3 load failed. */
    fun errorTypeName(type: Int) = arrayOf("null", "NETWORK_ERROR", "PARSING_ERROR", "LOAD_FAILED").getOrElse(type) { "null" }

    /** Error object type: 2 widget (stories), 4 ads. */
    fun objectTypeName(objectType: Int) = arrayOf("null", "null", "WIDGET", "null", "ADS").getOrElse(objectType) { "null" }
}
