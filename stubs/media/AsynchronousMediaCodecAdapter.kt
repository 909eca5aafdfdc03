// Stand-in for Media3's asynchronous MediaCodec adapter and its factory, used by the merged fragment
// app.sync.ProviderAdapter.
package androidx.media3.exoplayer.mediacodec

/** An adapter for one track type, made by [Factory]. */
class AsynchronousMediaCodecAdapter(val configuration: MediaCodecAdapter.Configuration, val trackType: Int) : MediaCodecAdapter {
    class Factory(private val trackType: Int) : MediaCodecAdapter.Factory {
        override fun createAdapter(configuration: MediaCodecAdapter.Configuration): MediaCodecAdapter =
            AsynchronousMediaCodecAdapter(configuration, trackType)
    }
}
