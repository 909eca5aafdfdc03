package ads.config

import analytics.AnalyticsLogger
import scope.ConfigScope
import http.HttpSettings
import calbedex.sdk.ObjectFactory
import sdk.SdkManager

class NetworkConfig {

    val requestSettings: HttpSettings

    companion object {
        val sharedInstance: ConfigScope = AnalyticsLogger.create(ObjectFactory.firstLoaderFactory)
    }

    init {
        val settings = HttpSettings(3)
        settings.baseUrl = ""
        settings.timeoutMs = 10_000

        // Only these later values take effect: base URL from SdkManager and a 5,000 ms timeout.
        settings.baseUrl = SdkManager.instance.baseUrl
        settings.timeoutMs = 5_000
        this.requestSettings = settings
    }
}
