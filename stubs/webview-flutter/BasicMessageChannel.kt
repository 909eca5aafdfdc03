// Stand-in for the Flutter engine's BasicMessageChannel, used by the merged fragment app.task.DispatchTask (kinds 1
// and 2) to send webview_flutter_android's Pigeon messages to Dart.
package io.flutter.plugin.common

import app.channel.ChannelMessenger

class BasicMessageChannel(
    private val messenger: ChannelMessenger,
    private val name: String,
    private val codec: Any?,
    private val taskQueue: Any?
) {
    /**
     * This skips the codec, whereas Flutter's BasicMessageChannel encodes the message and decodes
     * the reply with it.
     */
    fun send(message: Any?, reply: (Any?) -> Unit) = messenger.send(name, message, reply)
}
