// Stand-in for the WebEngage core SDK (com.webengage:android-sdk is not served): the singleton with the members
// the app calls; push data and registration ids it is handed are kept so a test can read them.
package com.webengage.sdk.android

import java.util.UUID

class WebEngage private constructor() {
    val receivedMessages = ArrayList<Map<String, String>>()
    var receivedRegistrationID: String? = null
        private set
    private val analytics = Analytics()
    private val webEngageConfig = WebEngageConfig()
    // The user ids the core SDK keeps: an anonymous luid and, after login, the customer's cuid.
    val luid: String = UUID.randomUUID().toString()
    var cuid: String = ""
    // Inline campaign decisions the core SDK has made for each placeholder (target view id): campaign "id",
    // "variationId", "experimentId", "params", default "content", "isControlGroup". No entry: no campaign qualifies.
    val inlineCampaigns = HashMap<String, HashMap<String, Any?>>()

    fun receive(data: Map<String, String>) {
        receivedMessages.add(data)
    }

    fun setRegistrationID(token: String) {
        receivedRegistrationID = token
    }

    fun analytics(): Analytics = analytics

    fun getWebEngageConfig(): WebEngageConfig = webEngageConfig

    companion object {
        private val instance = WebEngage()

        @JvmStatic
        fun get(): WebEngage = instance
    }
}

// The SDK settings: the licence key and the personalization server the inline module asks for campaigns.
class WebEngageConfig {
    var licenseCode: String = ""
    var personalizationBaseUrl: String = ""

    fun getWebEngageKey(): String = licenseCode
}

// Analytics: every tracked system event is kept in trackedEvents, in order.
class Analytics {
    class Event(val name: String, val attributes: Map<String, Any?>, val extras: Map<String, Any?>?)

    val trackedEvents = java.util.Collections.synchronizedList(ArrayList<Event>())

    fun trackSystem(eventName: String, attributes: Map<String, Any?>, extras: Map<String, Any?>?) {
        trackedEvents.add(Event(eventName, attributes, extras))
    }
}
