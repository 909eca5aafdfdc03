// Stand-in for Media3's MediaCodecAdapter with its Factory and Configuration, which the merged fragment
// app.sync.ProviderAdapter implements and calls. Media3 is not served here; an adapter only records what it was made for.
package androidx.media3.exoplayer.mediacodec

import androidx.media3.common.Format

/** A codec adapter. */
interface MediaCodecAdapter {
    /** Makes codec adapters. */
    interface Factory {
        fun createAdapter(configuration: Configuration): MediaCodecAdapter
    }

    /** What a codec adapter is made for. */
    class Configuration(@JvmField val format: Format)
}
