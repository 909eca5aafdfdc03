package ads.config

import http.HttpSettings
import calbedex.sdk.ObjectFactory
import calbedex.sdk.CalbedexMeManager

class NetworkConfig {

    val requestSettings: HttpSettings

    companion object {
        val sharedInstance: Lazy<Any> = lazy(ObjectFactory.networkConfigFactory)

        fun getInstance(): NetworkConfig = sharedInstance.value as NetworkConfig
    }

    init {
        val settings = HttpSettings(3)
        settings.baseUrl = ""
        settings.timeoutMs = 10_000

        // Only these later values take effect: base URL from CalbedexMeManager and a 5,000 ms timeout.
        settings.baseUrl = CalbedexMeManager.instance.baseUrl
        settings.timeoutMs = 5_000
        this.requestSettings = settings
    }
}
