package app.slider

/**
 * Fragment callbacks, selected by [type].
 */
internal class ControllerCallback2(
  private val fragment: StoryFragment,
  private val type: Int,
) : () -> Unit {
  override fun invoke() {
    when (type) {
      0 -> fragment.accessibilityRef?.get()?.onAccessibilityFocus()
      1 -> fragment.accessibilityRef?.get()?.onAccessibilityBlur()
      2 -> fragment.pauseStory(null)
      3 -> fragment.resumeStory()
      else -> fragment.accessibilityRef?.get()?.onStoryChanged(fragment.currentStory?.story?.id ?: 0L)
    }
  }
}
