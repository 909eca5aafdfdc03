package app.ui

import calbedex.sdk.ObjectFactory
import sdk.SdkManager

object PreferenceStore {
    val scope = G4.b_2.J(ObjectFactory.defaultFactory)

    /**
     * Keys get the "calbedex_me_" prefix. A missing key returns the text "null", not null.
     */
    fun getString(key: String) =
        SdkManager.instance.sharedPrefs.getString("calbedex_me_$key", null) ?: "null"

    fun putString(key: String, value: String) =
        SdkManager.instance.sharedPrefs.edit().putString("calbedex_me_$key", value).apply()
}
