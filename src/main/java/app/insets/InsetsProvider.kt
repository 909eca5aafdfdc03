/*
 * Wraps insets from the current window metrics in the compat type; the companion keeps one shared
 * instance.
 */
package app.insets

import androidx.core.view.WindowInsetsCompat
import android.view.WindowManager
import android.view.WindowMetrics
import android.content.Context

class InsetsProvider {
    fun currentInsets(context: Context): WindowInsetsCompat {
        // Throws if no window manager is returned; currentWindowMetrics needs API 30.
        val wm = context.getSystemService(WindowManager::class.java)!!
        val metrics: WindowMetrics = wm.currentWindowMetrics
        return WindowInsetsCompat.toWindowInsetsCompat(
            metrics.windowInsets,
            null
        )
    }

    companion object {
        val instance = InsetsProvider()
    }
}
