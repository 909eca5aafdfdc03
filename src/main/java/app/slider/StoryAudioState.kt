package app.slider

import com.calbedex.android_sdk.ui.view.StorifymeWebView
import app.shared.SoundState
import app.shared.StoryAudioBehaviour
import calbedex.sdk.CalbedexMeManager

/**
 * Story sound state of a widget. [behaviour] decides per call where the state
 * comes from: SharedPreferences, [defaultState] once per story (tracked in
 * [playedStoryIds]), or [state], which [setState] also writes to
 * SharedPreferences.
 */
class StoryAudioState(
  val behaviour: StoryAudioBehaviour,
  val defaultState: SoundState,
  val widgetId: Long,
  val unmuteOnOutputChange: Boolean,
) {
  val playedStoryIds: ArrayList<Long> = arrayListOf()
  var state: SoundState = defaultState

  fun playStorySound(currentStoryId: Long, webView: StorifymeWebView, loop: Boolean) {
    val resolved = when (behaviour) {
      StoryAudioBehaviour.APPLY_LAST_USER_CHANGE_FOR_ALL_FUTURE_STORIES -> {
        // The key is per widget, and an unset value falls back to defaultState.
        val isMuted = CalbedexMeManager.instance.prefs
          .getBoolean("calbedex_me_audio_muted_widgetId__$widgetId", defaultState == SoundState.MUTED)
        if (isMuted) SoundState.MUTED else SoundState.UNMUTED
      }
      StoryAudioBehaviour.APPLY_CHANGE_FOR_SINGLE_STORY -> {
        // A change holds for its story only: this applies the default once per story: a revisit returns without touching the page
        // unless loop is set.
        if (currentStoryId in playedStoryIds && !loop) return
        playedStoryIds.add(currentStoryId)
        defaultState
      }
      // The in-memory state starts at defaultState and is never read back from preferences.
      StoryAudioBehaviour.APPLY_CHANGE_FOR_PRESENTED_STORIES -> state
    }
    webView.evaluateJavascript(
      "window.storifyme.helpers.playStorySound(${resolved == SoundState.UNMUTED})",
      EvaluateCallback(1),
    )
  }

  fun setState(code: Int) {
    val value = SoundState.values()[code - 1]
    state = value
    CalbedexMeManager.instance.prefs
      .edit()
      .putBoolean("calbedex_me_audio_muted_widgetId__$widgetId", value == SoundState.MUTED)
      .apply()
  }
}
