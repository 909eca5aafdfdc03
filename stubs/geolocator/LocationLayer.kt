// Stand-in for the geolocator Flutter plugin's location layer (GeolocationManager, LocationAccuracyManager,
// LocationClient, LocationOptions), named P2.* by the merged method-call handler in WidgetConfigDao_Impl. The plugin
// is not served on Maven: a plain client over android.location.LocationManager.
package P2

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import androidx.fragment.app.FragmentActivity

/** LocationClient: one position request. */
interface f_2 {
    /** Reports the current position, or an error. */
    fun b(activity: FragmentActivity?, onPosition: N2.f_2, onError: N2.f_2)

    /** Reports the last known position, or an error. */
    fun f(onPosition: N2.g_2, onError: N2.g_2)

    /** Reports whether a location provider is enabled. */
    fun d(listener: A8.d_2)

    /** Stops the request. */
    fun e()
}

/** LocationOptions read from the call arguments. */
class i_2(val accuracy: Any?, val distanceFilter: Any?, val timeInterval: Any?) {
    companion object {
        fun a(arguments: Map<String, Any?>?): i_2? =
            arguments?.let { i_2(it["accuracy"], it["distanceFilter"], it["timeInterval"]) }
    }
}

/** GeolocationManager: makes clients and keeps the running ones in [a]. */
class d_2 {
    @JvmField
    val a: MutableList<f_2> = ArrayList()

    companion object {
        // Ignores forceLocationManager and options and always uses LocationManager; geolocator
        // picks a fused Play services client when one is available, unless forced.
        fun a(context: Context?, forceLocationManager: Boolean, options: i_2?): f_2 = ManagerClient(context!!)
    }
}

/** LocationAccuracyManager. */
class e_2

/** A client over the platform LocationManager; it answers from the last known fix. */
@SuppressLint("MissingPermission")
private class ManagerClient(context: Context) : f_2 {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun lastKnown() = manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }

    /**
     * Answers from the last known fix, or errors when there is none; the plugin requests a fresh
     * fix.
     */
    override fun b(activity: FragmentActivity?, onPosition: N2.f_2, onError: N2.f_2) {
        val location = lastKnown()
        if (location != null) onPosition.onPosition(location) else onError.onError(2)
    }

    override fun f(onPosition: N2.g_2, onError: N2.g_2) {
        val location = lastKnown()
        if (location != null) onPosition.onResult(location) else onError.onResult(2)
    }

    override fun d(listener: A8.d_2) = listener.onResult(manager.getProviders(true).isNotEmpty())

    override fun e() {}
}
