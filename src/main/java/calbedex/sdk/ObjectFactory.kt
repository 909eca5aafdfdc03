package calbedex.sdk

import ads.config.NetworkConfig
import app.ui.BitmapCache
import app.ui.PreferenceStore
import com.calbedex.android_sdk.PreviewStoryByHandleLauncher
import kotlin.jvm.internal.Lambda

class ObjectFactory(private val index: Int) : Lambda<Any>(0), Function0<Any> {

    /**
     * Indexes 1 and 4 build a new object on every call, 0 gives the launcher instance and 3 returns
     * Unit; any index outside 0–4 yields PreferenceStore.
     */
    override fun invoke(): Any =
        when (index) {
            0 -> PreviewStoryByHandleLauncher.INSTANCE
            1 -> NetworkConfig()
            2 -> NetworkConfig.getInstance()
            3 -> Unit
            4 -> BitmapCache()
            else -> PreferenceStore
        }

    /**
     * One shared factory per index.
     */
    companion object {
        val previewLauncherFactory = ObjectFactory(0)
        val networkConfigFactory = ObjectFactory(1)
        val sharedNetworkConfigFactory = ObjectFactory(2)
        val noOpCallback = ObjectFactory(3)
        val bitmapCacheFactory = ObjectFactory(4)
        val preferenceStoreFactory = ObjectFactory(5)
    }
}
