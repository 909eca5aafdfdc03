/*
 * Kinds of ad entry, as plain constants with no stored values.
 */
package app.ads

enum class AdType {
    DEFAULT, AD, CUSTOM_AD
}
