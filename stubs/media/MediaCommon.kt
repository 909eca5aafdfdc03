// Stand-in for Media3's Format and MimeTypes.getTrackType, used by the merged fragment app.sync.ProviderAdapter.
package androidx.media3.common

/** A media format, by its sample MIME type. */
class Format(@JvmField val sampleMimeType: String?)

/**
 * Application MIME types give -1 here; Media3 maps subtitle ones to 3 and metadata ones to 5.
 */
object MimeTypes {
    /** The track type of a MIME type: 1 audio, 2 video, 3 text, 4 image, -1 unknown. */
    @JvmStatic
    fun getTrackType(mimeType: String?): Int = when (mimeType?.substringBefore('/')) {
        "audio" -> 1
        "video" -> 2
        "text" -> 3
        "image" -> 4
        else -> -1
    }
}
