package app.story

/** Sends a story status event to Flutter over the plugin's channel; [eventType] selects the method. */
class StoryStatusEvent(
  private val plugin: StorifymePlugin,
  private val payload: Map<String, Any?>,
  private val eventType: Int
) : Runnable {
  override fun run() {
    // Only 0 and 1 are named; every other code sends onStoryShared.
    when (eventType) {
      0 -> plugin.channel.invokeMethod("onFail", payload, null)
      1 -> plugin.channel.invokeMethod("onStoryClosed", payload, null)
      else -> plugin.channel.invokeMethod("onStoryShared", payload, null)
    }
  }
}
