/*
 * Runnable that asks its fragment to focus the accessibility control.
 */
package app.slider

internal class ActionRunnable(
  private val fragment: StoryFragment,
  private val displayMode: Int,
) : Runnable {
  override fun run() {
    fragment.focusAccessibilityControl(true)
  }
}
