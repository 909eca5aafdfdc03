// Stand-in for the merged stories library's campaign registry (LayoutListener's control-group mode): the
// control-group impression goes to WEPersonalization.
package app.tracking

import com.webengage.personalization.WEPersonalization

object CampaignRegistry {
    fun track(id: String, targetView: String) = WEPersonalization.get().trackCGEvents(targetView)
}
