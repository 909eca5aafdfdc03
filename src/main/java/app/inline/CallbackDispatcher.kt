/*
 * Receives campaign errors, data and render events and forwards each one to the ErrorCallback that
 * PropertyRegistry holds for the campaign's target view id, posting the call to the main thread.
 * The callback is looked up on the calling thread before the coroutine is launched. If the id has
 * no registration, or its weak reference has already been cleared, no call is made at all.
 */
package app.inline

import callback.CampaignCallbackHolder
import callback.DataCallback
import callback.ErrorCallback
import callback.RenderCallback
import com.webengage.sdk.android.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.CampaignData

internal object CallbackDispatcher : ErrorCallback, RenderCallback, DataCallback {

    // MARK: - Private Properties
    internal val campaignCallbacks = mutableListOf<CampaignCallbackHolder>()
    internal val dataByView = mutableMapOf<String, CampaignData>()
    private val pendingRendered = mutableListOf<CampaignData>()
    private val renderedProperties = mutableMapOf<String, CampaignData>()

    // MARK: - Accessors
    internal fun hasPending(): Boolean {
        // True while either this object's campaign holder list or the registry's callback map
        // still has entries.
        return campaignCallbacks.isNotEmpty() || PropertyRegistry.callbacks.isNotEmpty()
    }

    // MARK: - ErrorCallback
    override fun onError(
        e: Exception?,
        message: String?,
        targetViewId: String
    ) {

        // Resolved before the launch, so the coroutine holds a strong reference to whatever
        // callback was found at this moment.
        val callback = PropertyRegistry.getCallback(targetViewId)

        CoroutineScope(Dispatchers.Main).launch {
            callback?.onError(e, message, targetViewId)
        }
    }

    // MARK: - RenderCallback & DataCallback Overrides

    /**
     * Forwards campaign data to the callback registered for its target view.
     */
    override fun onDataReceived(data: CampaignData) {

        val targetId = data.targetViewId

        val callback = PropertyRegistry.getCallback(targetId)
        Logger.d("WebEngage-Inline", "CallbackDispatcher: onDataReceived called for $targetId with callback $callback")
        // Dispatch on the main thread
        CoroutineScope(Dispatchers.Main).launch {
            callback?.onDataReceived(data)
        }
    }

    override fun onPropertyClosed(propertyID: String) {
        if (renderedProperties.containsKey(propertyID)) {
            CoroutineScope(Dispatchers.Main).launch {
            }
        }
    }

    /**
     * Follows the same lookup-and-post path as onDataReceived, keyed by data.targetViewId.
     */
    override fun onRendered(data: CampaignData) {

        val targetId: String = data.targetViewId


        val callback = PropertyRegistry.getCallback(targetId)
        Logger.d("WebEngage-Inline", "PropertyProcessor: WECallbackDispatcher onRendered callback $callback")
        // Dispatch on the main thread
        CoroutineScope(Dispatchers.Main).launch {
            callback?.onRendered(data)
        }
    }

    override fun onDismissed(message: String?) {
        CoroutineScope(Dispatchers.Main).launch {
        }
    }

}
