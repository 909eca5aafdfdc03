/*
 * Each run makes one invokeMethod call with no result callback, so any reply from Dart is dropped.
 * It reads plugin.channel at run time, so the plugin must already be attached to an engine.
 */
package app.story

/** Sends a story event to Flutter over the plugin's channel; [eventType] selects the method. */
class StoryChannelEvent(
  private val plugin: StorifymePlugin,
  private val payload: Map<String, Any?>,
  private val eventType: Int
) : Runnable {
  override fun run() {
    // Codes 0 to 5 map to fixed methods, and any other value, such as 6 or -1, sends
    // onStoryOpened.
    when (eventType) {
      0 -> plugin.channel.invokeMethod("onAdDisplayed", payload, null)
      1 -> plugin.channel.invokeMethod("onAction", payload, null)
      2 -> plugin.channel.invokeMethod("onEvent", payload, null)
      3 -> plugin.channel.invokeMethod("onLoad", payload, null)
      4 -> plugin.channel.invokeMethod("onShopping", payload, null)
      5 -> plugin.channel.invokeMethod("onStoryFinished", payload, null)
      else -> plugin.channel.invokeMethod("onStoryOpened", payload, null)
    }
  }
}
