// Stand-in for the Flutter engine's BasicMessageChannel, named app.messaging.StoriesRepository by the merged
// fragment app.task.DispatchTask (kinds 1 and 2; not the project's app.repository.StoriesRepository).
package app.messaging

import app.channel.ChannelMessenger

class StoriesRepository(
    private val messenger: ChannelMessenger,
    private val name: String,
    private val codec: Any?,
    private val taskQueue: Any?
) {
    fun send(message: Any?, reply: (Any?) -> Unit) = messenger.send(name, message, reply)
}
