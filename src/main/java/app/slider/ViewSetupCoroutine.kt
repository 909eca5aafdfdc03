package app.slider

import android.view.View
import androidx.core.view.doOnLayout
import app.ui.AttributeUtils

internal class ViewSetupCoroutine(private val fragment: StoryFragment, private val view: View) {
  suspend operator fun invoke() {
    // Content loads here only when TalkBack is off, there is no physical keyboard and onResume has
    // not loaded it already. A missing context counts as no keyboard.
    if (!fragment.storyStarted && !(fragment.navigatorRef?.get()?.isTalkBackEnabled() == true) &&
      fragment.context?.let { AttributeUtils.hasPhysicalKeyboard(it) } != true
    ) {
      StoryFragment.loadStoryContent(fragment)
    }

    fragment.touchHandler = when (fragment.displayMode) {
      1 -> WebViewTouchHandler(1)
      else -> WebViewTouchHandler(0)
        .apply { gesturesEnabled = true }
    }

    // Callback types 2, 3 and 4 pause, resume and close the story. The sizes are read once
    // the page is laid out.
    view.doOnLayout {
    fragment.touchHandler?.attachTouchListener(
      fragment.webView,
      fragment.currentIndex,
      view.width.toFloat(),
      view.height.toFloat(),
      fragment.navigatorRef,
      ControllerCallback2(fragment, 2),
      ControllerCallback2(fragment, 3),
      ControllerCallback2(fragment, 4),
    )
    }
  }
}
