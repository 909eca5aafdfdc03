package app.slider

/**
 * Saved playback position of a widget: the last presented slide per story.
 */
data class StoryState(val widgetId: Long, val slides: MutableMap<Long, String>)
