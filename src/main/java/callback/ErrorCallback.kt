/*
 * Three callback interfaces for campaign rendering; FlutterInlineView implements ErrorCallback,
 * whose three methods report failures, received data and rendering for one target view.
 */
package callback

import model.CampaignData

/** The per-placeholder callback (WEInlineView, the Flutter inline view) kept in PropertyRegistry. */
interface ErrorCallback {
    fun onError(e: Exception?, message: String?, targetViewId: String)

    fun onDataReceived(data: CampaignData)

    fun onRendered(data: CampaignData)
}

interface RenderCallback {
    fun onRendered(data: CampaignData)

    fun onPropertyClosed(propertyID: String)
}

interface DataCallback {
    fun onDataReceived(data: CampaignData)

    fun onDismissed(message: String?)
}
