/*
 * Tells each registered campaign callback holder that a campaign was shown, passing its data map
 * under "data" and logging each dispatch verbosely at log level 2 or above.
 */
package app.inline

import android.util.Log
import model.CampaignData
import util.RangeUtils

internal class CampaignShownNotifier(val data: CampaignData) {
  fun notifyShown() {
    if (CallbackDispatcher.campaignCallbacks.isNotEmpty()) {
      for (holder in CallbackDispatcher.campaignCallbacks) {
        val message = "onCampaignShown ${data.experimentId} ${data.name}"
        if (RangeUtils.logLevel >= 2) {
          Log.v("WEPluginCallbackHandler", message)
        }
        holder.listener?.onEvent(
          "onCampaignShown", hashMapOf("data" to data.toMap())
        )
      }
    }
  }
}
