// Stand-in for Media3's synchronous MediaCodec adapter factory, used by the merged fragment app.sync.ProviderAdapter.
package app.media.sync

import app.media.Adapter
import app.media.AdapterConfig
import app.media.AdapterFactory
import app.media.TrackAdapter
import app.media.util.MediaFormat

class SyncCodecFactory(val kind: Int) : AdapterFactory {
    override fun createCodecAdapter(config: AdapterConfig): Adapter =
        TrackAdapter(config, MediaFormat.getTrackType(config.format.mimeType), false)
}
