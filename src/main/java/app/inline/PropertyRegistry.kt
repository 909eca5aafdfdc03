/*
 * Holds process-wide maps of properties, weakly referenced callbacks and queued error messages
 * keyed by property id. It also keeps sets of shown, clicked and closed ids and an on/off flag.
 */
package app.inline

import callback.ErrorCallback
import com.webengage.sdk.android.Logger
import java.lang.ref.WeakReference

internal object PropertyRegistry {
    internal val callbacks = mutableMapOf<String, WeakReference<ErrorCallback>>()

    internal val properties: MutableMap<String, WEProperty> = mutableMapOf()

    var isEnabled = true

    internal val shownIds: MutableSet<String> = mutableSetOf()
    internal val clickedIds: MutableSet<String> = mutableSetOf()
    internal val closedIds: MutableSet<String> = mutableSetOf()


    internal val pendingErrors = mutableMapOf<String, MutableList<String?>>()


    /**
     * Appends to the id's list, creating the list on first use; null messages are kept.
     */
    internal fun queueError(propertyId: String, message: String?) {
        if (pendingErrors.containsKey(propertyId)) {
            pendingErrors[ propertyId ]?.add(message)
            return
        }
        pendingErrors[ propertyId] = mutableListOf(message)
    }

    internal fun getProperty(propertyId: String): WEProperty? {
        val isFound = properties[propertyId] != null
        Logger.d("WebEngage-Inline", "PropertyRegistry: Fetching cached property for $propertyId isFound: $isFound")

        return properties[propertyId]
    }

    internal fun getCallback(propertyId: String): ErrorCallback? {
        // Returns null both when no callback was registered and when the referenced callback has
        // been garbage collected.
        return callbacks[propertyId]?.get()
    }
}
