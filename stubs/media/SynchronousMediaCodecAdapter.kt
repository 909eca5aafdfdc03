// Stand-in for Media3's synchronous MediaCodec adapter and its factory, used by the merged fragment
// app.sync.ProviderAdapter.
package androidx.media3.exoplayer.mediacodec

/** An adapter made by [Factory]. */
class SynchronousMediaCodecAdapter(val configuration: MediaCodecAdapter.Configuration) : MediaCodecAdapter {
    class Factory : MediaCodecAdapter.Factory {
        override fun createAdapter(configuration: MediaCodecAdapter.Configuration): MediaCodecAdapter =
            SynchronousMediaCodecAdapter(configuration)
    }
}
