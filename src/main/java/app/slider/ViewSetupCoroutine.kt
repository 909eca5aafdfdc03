package app.slider

import android.view.View
import app.ui.AttributeUtils

internal class ViewSetupCoroutine(private val fragment: StoryFragment, private val view: View) {
  suspend operator fun invoke() {
    // Content loads here only when TalkBack is off and there is no physical keyboard. A missing
    // context counts as no keyboard.
    if (!(fragment.accessibilityRef?.get()?.isTalkBackEnabled() == true) &&
      fragment.context?.let { AttributeUtils.hasPhysicalKeyboard(it) } != true
    ) {
      fragment.loadStoryContent()
    }

    fragment.tracker = when (fragment.displayMode) {
      DisplayModes.STORY -> WebViewTouchHandler(1)
      DisplayModes.WEBVIEW -> WebViewTouchHandler(0)
        .apply { enabled = true }
    }

    // Callback types 2, 3 and 4 pause, resume and report a story change.
    fragment.tracker.attachTouchListener(
      fragment.webView,
      fragment.widthPx,
      view.width,
      view.height,
      fragment.accessibilityRef,
      ControllerCallback2(fragment, 2),
      ControllerCallback2(fragment, 3),
      ControllerCallback2(fragment, 4),
    )
  }
}
