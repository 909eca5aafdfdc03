// Stand-in for Media3's MimeTypes.getTrackType, Log and Util helpers used by the merged fragment app.sync.ProviderAdapter.
package app.media.util

import android.os.Build
import android.util.Log

object MediaFormat {
    /** The track type of a MIME type: 1 audio, 2 video, 3 text, 4 image, -1 unknown. */
    fun getTrackType(mimeType: String?): Int = when (mimeType?.substringBefore('/')) {
        "audio" -> 1
        "video" -> 2
        "text" -> 3
        "image" -> 4
        else -> -1
    }
}

object MediaLog {
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }
}

object MediaUtil {
    val sdkInt: Int
        get() = Build.VERSION.SDK_INT

    fun trackTypeName(trackType: Int): String = when (trackType) {
        1 -> "audio"
        2 -> "video"
        3 -> "text"
        4 -> "image"
        else -> "?"
    }
}
