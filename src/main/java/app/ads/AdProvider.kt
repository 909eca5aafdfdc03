/*
 * Ad sources; id returns the constant's name, e.g. ADSENSE gives "ADSENSE".
 */
package app.ads

enum class AdProvider {
    STORIFYME, ADMANAGER, ADSENSE, CUSTOM;

    val id: String
        get() = name
}
