// Shim: androidx.core.content.ContextCompat.checkSelfPermission under the obfuscated name I.h_2 used by
// WidgetConfigDao_Impl's merged geolocator handler.
package I

import android.content.Context
import androidx.core.content.ContextCompat

object h_2 {
    fun checkSelfPermission(context: Context?, permission: String) = ContextCompat.checkSelfPermission(context!!, permission)
}
