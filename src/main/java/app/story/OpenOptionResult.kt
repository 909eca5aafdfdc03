/*
 * Answers a native presentation question with the result of a Flutter method call. The stored
 * callback is cast according to kind and invoked once per outcome with an open or ignore value.
 * success chooses by the reply, while error and notImplemented both fall back to the default open.
 */
package app.story

import app.stories2.StateChangeHandler
import app.callbacks.LinkPresentationCallback
import io.flutter.plugin.common.MethodChannel.Result
import presentation.LinkPresentation
import presentation.StoryPresentation

/**
 * Turns the Flutter reply into a presentation choice: [kind] 0 answers for links,
 * any other value for stories. A reply of 0 opens by default; errors also open by default.
 */
class OpenOptionResult(
  private val callback: Any,
  private val kind: Int
) : Result {
  /**
   * The reply is compared with the integer 0 by equality, so null, 1 or any other value ignores.
   * For example, kind 0 with a reply of 1 yields IGNORE_PRESENTING_LINK.
   */
  override fun success(value: Any?) {
    when (kind) {
      0 -> {
        // The cast throws if the callback given with kind 0 is not a LinkPresentationCallback, so
        // the constructor arguments must match each other.
        val cb = callback as LinkPresentationCallback
        if (value == 0) {
          cb.invoke(LinkPresentation.OPEN_LINK_BY_DEFAULT)
        } else {
          cb.invoke(LinkPresentation.IGNORE_PRESENTING_LINK)
        }
      }
      else -> {
        // Every kind other than 0 needs a StateChangeHandler, or this cast throws.
        val cb = callback as StateChangeHandler
        if (value == 0) {
          cb.invoke(StoryPresentation.OPEN_STORY_BY_DEFAULT)
        } else {
          cb.invoke(StoryPresentation.IGNORE_PRESENTING_STORY)
        }
      }
    }
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    when (kind) {
      0 -> {
        val cb = callback as LinkPresentationCallback
        cb.invoke(LinkPresentation.OPEN_LINK_BY_DEFAULT)
      }
      else -> {
        val cb = callback as StateChangeHandler
        cb.invoke(StoryPresentation.OPEN_STORY_BY_DEFAULT)
      }
    }
  }

  /**
   * A Dart side with no handler for the call is treated like an error and opens by default.
   */
  override fun notImplemented() {
    when (kind) {
      0 -> {
        val cb = callback as LinkPresentationCallback
        cb.invoke(LinkPresentation.OPEN_LINK_BY_DEFAULT)
      }
      else -> {
        val cb = callback as StateChangeHandler
        cb.invoke(StoryPresentation.OPEN_STORY_BY_DEFAULT)
      }
    }
  }
}
