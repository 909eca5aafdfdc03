// Stand-in for Media3's Log and Util helpers used by the merged fragment app.sync.ProviderAdapter.
package androidx.media3.common.util

import android.os.Build

object Log {
    @JvmStatic
    fun i(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }
}

object Util {
    val SDK_INT: Int
        get() = Build.VERSION.SDK_INT

    /**
     * Other values give "?" here; Media3 names -1 "unknown" and 5 "metadata".
     */
    @JvmStatic
    fun getTrackTypeString(trackType: Int): String = when (trackType) {
        1 -> "audio"
        2 -> "video"
        3 -> "text"
        4 -> "image"
        else -> "?"
    }
}
