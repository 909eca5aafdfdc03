/*
 * value returns the constant's name, e.g. "IN_APP_BROWSER".
 */
package app.options

enum class LinkOpenMode {
    IN_APP_BROWSER, EXTERNAL_BROWSER;

    val value: String
        get() = name
}
