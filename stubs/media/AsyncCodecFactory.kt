// Stand-in for Media3's asynchronous MediaCodec adapter factory, named app.story.db.AsyncCodecFactory by the merged
// fragment app.sync.ProviderAdapter.
package app.story.db

import app.media.Adapter
import app.media.AdapterConfig
import app.media.AdapterFactory
import app.media.TrackAdapter

class AsyncCodecFactory(val trackType: Int, val kind: Int) : AdapterFactory {
    override fun createCodecAdapter(config: AdapterConfig): Adapter = TrackAdapter(config, trackType, true)
}
