/*
 * Drives inline personalization through one shared instance. Placeholder callbacks are stored in
 * PropertyRegistry and campaign callbacks in CallbackDispatcher. loadProperty builds a WEProperty
 * from the core SDK's campaign details, stores it by targetViewId and starts a PropertyProcessor
 * for it. trackCGEvents later reads that stored property, so loading must come first for the same
 * id.
 */
package com.webengage.personalization

import android.app.Activity
import android.view.ViewGroup
import app.inline.CallbackDispatcher
import app.inline.PropertyProcessor
import app.inline.PropertyRegistry
import app.inline.WEProperty
import callback.CampaignCallbackHolder
import callback.ErrorCallback
import com.webengage.sdk.android.WebEngage
import java.lang.ref.WeakReference

/** Entry of the inline campaigns: placeholders and campaign callbacks register here, and each load starts a run. */
class WEPersonalization private constructor() {

    /**
     * Callbacks are held weakly and keyed by view id, so a second registration for an id replaces
     * the first, and a callback nobody else references can be collected.
     */
    fun registerWEPlaceholderCallback(targetViewId: String, callback: ErrorCallback) {
        PropertyRegistry.callbacks[targetViewId] = WeakReference(callback)
    }

    fun registerWECampaignCallback(holder: CampaignCallbackHolder) {
        CallbackDispatcher.campaignCallbacks.add(holder)
    }

    fun unregisterWECampaignCallback(holder: CampaignCallbackHolder) {
        CallbackDispatcher.campaignCallbacks.remove(holder)
    }

    /** Shows in [container] the campaign the core SDK chose for [targetViewId]; a cached one when [shouldCache]. */
    fun loadProperty(activity: Activity, container: ViewGroup, targetViewId: String, shouldCache: Boolean) {
        // Missing details become an empty map, so the variationId compared below is null.
        val details = WebEngage.get().inlineCampaigns[targetViewId] ?: HashMap()
        val cached = PropertyRegistry.getProperty(targetViewId)?.campaignData
            ?.takeIf { shouldCache && it.variationId == details["variationId"]?.toString() }
        val systemData = hashMapOf<String, Any?>("luid" to WebEngage.get().luid, "cuid" to WebEngage.get().cuid)
        val property = WEProperty(WeakReference(activity), targetViewId, shouldCache, details, cached, systemData, true)
        PropertyRegistry.properties[targetViewId] = property
        PropertyProcessor(activity, targetViewId, container, property).start()
    }

    /** Tracks the control-group impression of the campaign chosen for [targetViewId]. */
    fun trackCGEvents(targetViewId: String) {
        // Returns without tracking when loadProperty has stored no property for this id.
        val details = PropertyRegistry.getProperty(targetViewId)?.propertyDetails ?: return
        WebEngage.get().analytics().trackSystem(
            "app_personalization_control_group_view",
            mapOf("p_id" to targetViewId, "id" to details["variationId"], "experiment_id" to details["experimentId"]),
            null
        )
    }

    companion object {
        private val instance = WEPersonalization()

        fun get(): WEPersonalization = instance
    }
}
