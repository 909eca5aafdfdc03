// Stand-in for the Branch SDK pieces PrefHelper uses (partner parameters, the Branch singleton's link cache and request
// queue), used only by kind 8 of the merged class app.share.ReferralStore.
package referral

import java.util.concurrent.ConcurrentHashMap

class PartnerData {
    val params = ConcurrentHashMap<String, ConcurrentHashMap<String, Any?>>()
}

class ReferralClient {
    val linkCache = HashMap<Any?, Any?>()
    val requestQueue = ArrayList<Any?>()

    companion object {
        private val instance = ReferralClient()

        @JvmStatic
        fun getInstance(): ReferralClient = instance
    }
}
