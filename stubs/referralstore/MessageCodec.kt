// Stand-in for the Flutter engine's MessageCodec, used only by kind 2 of the merged class app.share.ReferralStore.
package messaging

interface MessageCodec {
    fun encodeMessage(message: Any?): Any?
    fun decodeMessage(message: Any?): Any?
}
