/*
 * Callback that pauses the fragment's story for type 2, resumes it for 3, and otherwise closes it
 * through the navigator.
 */
package app.slider

/**
 * Fragment callbacks, selected by [type].
 */
class ControllerCallback2(
  private val fragment: StoryFragment,
  private val type: Int,
) : () -> Unit {
  override fun invoke() {
    when (type) {
      2 -> fragment.pauseStory(null)
      3 -> fragment.resumeStory()
      else -> fragment.navigatorRef?.get()?.closeStory(fragment.storyParams?.story?.id ?: 0L)
    }
  }
}
