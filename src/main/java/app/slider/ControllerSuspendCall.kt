package app.slider

/**
 * Load story content suspend call
 */
internal class ControllerSuspendCall(private val fragment: StoryFragment) {
  /**
   * Can only be invoked from a coroutine or another suspend function.
   */
  suspend operator fun invoke() {
    StoryFragment.loadStoryContent(fragment)
  }
}
