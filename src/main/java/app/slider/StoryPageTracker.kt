package app.slider

import org.json.JSONObject
import app.options.PlaybackMode
import calbedex.sdk.CalbedexMeManager
import util.StoryKeys

class StoryPageTracker {

    companion object {
        val INSTANCE = StoryPageTracker()
    }

    var widgetId: Long? = null
    var playbackMode: PlaybackMode? = null

    // all slide tracking
    val visitedStories = mutableMapOf<Long, MutableList<Long>>()

    // persisted story state
    var playbackState: StoryState? = null

    // ---------------- PUBLIC API ----------------

    fun loadWidget(widgetId: Long, mode: PlaybackMode? = null) {
        this.widgetId = widgetId

        // Load state from SharedPreferences
        playbackState = readPlaybackState() ?: StoryState(
            widgetId = widgetId,
            slides = mutableMapOf()
        )

        // Set playback mode
        playbackMode = mode ?: PlaybackMode.ALWAYS_RESUME_STORY_WHERE_STOPPED

        // Reset per-story tracking
        if (mode == PlaybackMode.RESTART_STORIES_WHEN_OPEN) {
            // create fresh list for this session
            visitedStories[widgetId] = mutableListOf()
        }
    }

    /**
     * Returns query only (without ?) for WebView URL
     * Example: "page=2"
     */
    fun getPageParam(storyId: Long): String? {
        val widgetId = widgetId ?: return null

        // Ensure per-story list exists
        val list = visitedStories.getOrPut(widgetId) { mutableListOf() }

        // Membership is checked before adding, so the first request for a story counts as
        // unvisited; repeat calls keep appending duplicates.
        val isVisited = list.contains(storyId)
        list.add(storyId)

        // A null mode is treated as resume, matching the default in loadWidget.
        val pageIndex: String? = when (playbackMode ?: PlaybackMode.ALWAYS_RESUME_STORY_WHERE_STOPPED) {
            PlaybackMode.ALWAYS_RESUME_STORY_WHERE_STOPPED -> {
                playbackState?.slides?.get(storyId)
            }

            else -> {
                // In other modes the first visit in a session stores and returns page 1, and later
                // visits return whatever was saved since.
                if (isVisited) {
                    playbackState?.slides?.get(storyId)
                } else {
                    saveSlide(1, storyId)
                    "1"
                }
            }
        }
        // No stored index yields null, not an empty query; "2" becomes "page=2".
        return pageIndex?.let { "page=$it" }
    }

    fun saveSlide(slide: Int, storyId: Long) {

        val state = playbackState ?: return
        // The index is stored as text, so 3 becomes "3", the form readPlaybackState reads back.
        state.slides[storyId] = slide.toString()

        val json = JSONObject()
        json.put("widgetId", state.widgetId)

        val slidesJson = JSONObject()
        state.slides.forEach { (k, v) ->
            slidesJson.put(k.toString(), v)
        }
        json.put("storiesLastPresentedSlides", slidesJson)

        // This uses the same key as readPlaybackState, falling back to 0 when no widget is loaded.
        CalbedexMeManager.instance.prefs.edit().putString(
            StoryKeys.playbackKey(widgetId ?: 0L, "playback_"), json.toString()
        ).apply()
    }

    // ---------------- PRIVATE ----------------

    private fun readPlaybackState(): StoryState? {
        // Before the manager is initialized, loadWidget starts from an empty state.
        if (!CalbedexMeManager.isSdkInitialized) return null
        val calbedexMeManager = CalbedexMeManager.instance
        val key = StoryKeys.playbackKey(widgetId ?: 0L, "playback_")

        val json = calbedexMeManager.prefs.getString(key, null) ?: return null

        // Malformed JSON, a missing field or a non-numeric slide key discards the whole saved
        // state.
        return try {
            val obj = JSONObject(json)
            val widgetId = obj.getLong("widgetId")
            val slidesObj = obj.getJSONObject("storiesLastPresentedSlides")

            val slides = mutableMapOf<Long, String>()
            slidesObj.keys().forEach { k ->
                slides[k.toLong()] = slidesObj.getString(k)
            }

            StoryState(widgetId, slides)
        } catch (_: Exception) {
            null
        }
    }
}
