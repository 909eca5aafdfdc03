// Stand-in for the Flutter engine's BinaryMessenger as the webview_flutter_android fragments in app.task.DispatchTask
// name it (app.channel.ChannelMessenger): it delivers a message on a channel to its handler.
package app.channel

fun interface ChannelMessenger {
    fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)?)
}
