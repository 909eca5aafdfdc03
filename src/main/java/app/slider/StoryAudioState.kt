package app.slider

import com.calbedex.android_sdk.ui.view.StorifymeWebView
import sdk.SdkManager

/**
 * Story sound state of a widget. [behaviour] decides per call where the state
 * comes from: SharedPreferences, [defaultState] once per story (tracked in
 * [playedStoryIds]), or [state], which [setState] also writes to
 * SharedPreferences.
 */
internal class StoryAudioState(
  val behaviour: SoundPlayingBehaviour,
  val defaultState: SoundState,
  val widgetId: Long,
  val enabled: Boolean,
) {
  val playedStoryIds: ArrayList<Long> = arrayListOf()
  private var state: SoundState = defaultState

  fun playStorySound(currentStoryId: Long, webView: StorifymeWebView, loop: Boolean) {
    val resolved = when (behaviour) {
      SoundPlayingBehaviour.STORAGE -> {
        // The key is per widget, and an unset value falls back to defaultState.
        val isMuted = SdkManager.instance.prefs
          .getBoolean("calbedex_me_audio_muted_widgetId__$widgetId", defaultState == SoundState.MUTED)
        if (isMuted) SoundState.MUTED else SoundState.PLAYING
      }
      SoundPlayingBehaviour.ALWAYS -> {
        // ALWAYS applies the default once per story: a revisit returns without touching the page
        // unless loop is set.
        if (currentStoryId in playedStoryIds && !loop) return
        playedStoryIds.add(currentStoryId)
        defaultState
      }
      // The in-memory state starts at defaultState and is never read back from preferences.
      SoundPlayingBehaviour.SINGLE_STORY -> state
    }
    webView.evaluateJavascript(
      "window.storifyme.helpers.playStorySound(${resolved == SoundState.PLAYING})",
      EvaluateCallback(1),
    )
  }

  fun setState(value: SoundState) {
    state = value
    SdkManager.instance.prefs
      .edit()
      .putBoolean("calbedex_me_audio_muted_widgetId__$widgetId", value == SoundState.MUTED)
      .apply()
  }
}
