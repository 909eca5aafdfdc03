/*
 * A fun interface, so a listener can be a lambda; listener may be null.
 */
package callback

/** A campaign callback registered with WEPersonalization: campaign events ("onCampaignShown", "onCampaignClicked") go to its listener. */
class CampaignCallbackHolder(val listener: Listener?) {
    fun interface Listener {
        fun onEvent(name: String, data: HashMap<String, Any?>)
    }
}
