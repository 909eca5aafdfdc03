/*
 * Holds one inline property's record; the context is held weakly, and the cache flag and campaign
 * data stay mutable.
 */
package app.inline

import model.CampaignData
import java.lang.ref.WeakReference

internal data class WEProperty(
    val context: WeakReference<Any?>,
    val id: String,
    var shouldCache: Boolean = false,
    val propertyDetails: HashMap<String, Any?>,
    var campaignData: CampaignData? = null,
    val systemData: HashMap<String, Any?>,
    val isAutoTrackImpression: Boolean = false
)
