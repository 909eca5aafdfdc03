// Stand-in for the Media3/ExoPlayer codec-adapter factory types that the merged fragment app.sync.ProviderAdapter
// implements and calls (MediaCodecAdapter.Factory, its configuration and format). Media3 is not served here;
// the adapter only records what it was made for.
package app.media

/** A media format, by MIME type. */
class Format(val mimeType: String?)

/** What a codec adapter is made for. */
class AdapterConfig(val format: Format)

/** A codec adapter. */
interface Adapter {
    val config: AdapterConfig
}

/** Makes codec adapters. */
interface AdapterFactory {
    fun createCodecAdapter(config: AdapterConfig): Adapter
}

/** An adapter for one track type, made by [app.story.db.AsyncCodecFactory] or [app.media.sync.SyncCodecFactory]. */
class TrackAdapter(override val config: AdapterConfig, val trackType: Int, val asynchronous: Boolean) : Adapter
