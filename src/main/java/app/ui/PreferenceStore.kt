package app.ui

import calbedex.sdk.CalbedexMeManager
import calbedex.sdk.ObjectFactory

object PreferenceStore {
    val instance = lazy(ObjectFactory.preferenceStoreFactory)

    /**
     * Keys get the "calbedex_me_" prefix. A missing key returns the text "null", not null.
     */
    fun getString(key: String) =
        CalbedexMeManager.instance.prefs.getString("calbedex_me_$key", null) ?: "null"

    fun putString(key: String, value: String) =
        CalbedexMeManager.instance.prefs.edit().putString("calbedex_me_$key", value).apply()
}
