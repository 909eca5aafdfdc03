// Stand-in for the geolocator Flutter plugin's PermissionManager (named Q2.a_2 by the merged method-call handler in
// WidgetConfigDao_Impl): permission codes 1 denied, 3 while in use (the plugin's unboxed LocationPermission codes).
package Q2

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** PermissionManager. */
class a_2 {
    /** Asks for the location permission; the stand-in host has no permission dialog, so it reports the current state. */
    fun c(activity: FragmentActivity?, onResult: N2.g_2, onError: N2.g_2) = onResult.onResult(a(activity))

    companion object {
        fun a(context: Context?): Int {
            if (context == null) throw O2.b_2()
            val granted = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0 ||
                ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0
            // Never reports always or denied-forever, which the plugin derives from background
            // permission and rationale state.
            return if (granted) 3 else 1
        }
    }
}
