// Stand-in for webview_flutter_android's Pigeon registrar parts (the channel wrapper, the generated API, its callbacks
// and codec), used only by kind 2 of the merged class app.share.ReferralStore.
package bridge

import app.channel.ChannelMessenger
import app.share.ReferralStore
import messaging.MessageCodec

class BridgeChannel(val messenger: ChannelMessenger)

class BridgeApi(val response: Any?)

interface BridgeCallbacks {
    fun onProxyApiError(error: Throwable)
}

class BridgeCodec(val registrar: ReferralStore) : MessageCodec {
    override fun encodeMessage(message: Any?): Any? = message
    override fun decodeMessage(message: Any?): Any? = message
}
