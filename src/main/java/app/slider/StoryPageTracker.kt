package app.slider

import org.json.JSONObject
import app.options.PlaybackMode
import calbedex.sdk.CalbedexMeManager
import util.StoryKeys

class StoryPageTracker {

    companion object {
        val INSTANCE = StoryPageTracker()
    }

    var storyId: Long? = null
    var playbackMode: PlaybackMode? = null

    // all slide tracking
    val visitedSlides = mutableMapOf<Long, MutableList<Long>>()

    // persisted story state
    var playbackState: StoryState? = null

    // ---------------- PUBLIC API ----------------

    fun loadStory(storyId: Long, mode: PlaybackMode? = null) {
        this.storyId = storyId

        // Load state from SharedPreferences
        playbackState = readPlaybackState() ?: StoryState(
            widgetId = storyId,
            slides = mutableMapOf()
        )

        // Set playback mode
        playbackMode = mode ?: PlaybackMode.ALWAYS_RESUME_STORY_WHERE_STOPPED

        // Reset per-story tracking
        if (mode == PlaybackMode.RESTART_STORIES_WHEN_OPEN) {
            // create fresh list for this session
            visitedSlides[storyId] = mutableListOf()
        }
    }

    /**
     * Returns query only (without ?) for WebView URL
     * Example: "page=2"
     */
    fun getPageParam(slideId: Long): String? {
        val storyId = storyId ?: return null

        // Ensure per-story list exists
        val list = visitedSlides.getOrPut(storyId) { mutableListOf() }

        // Membership is checked before adding, so the first request for a slide counts as
        // unvisited; repeat calls keep appending duplicates.
        val isVisited = list.contains(slideId)
        list.add(slideId)

        // A null mode is treated as resume, matching the default in loadStory.
        val pageIndex: String? = when (playbackMode ?: PlaybackMode.ALWAYS_RESUME_STORY_WHERE_STOPPED) {
            PlaybackMode.ALWAYS_RESUME_STORY_WHERE_STOPPED -> {
                playbackState?.slides?.get(slideId)
            }

            else -> {
                // In other modes the first visit in a session stores and returns page 1, and later
                // visits return whatever was saved since.
                if (isVisited) {
                    playbackState?.slides?.get(slideId)
                } else {
                    saveSlide(1, slideId)
                    "1"
                }
            }
        }
        // No stored index yields null, not an empty query; "2" becomes "page=2".
        return pageIndex?.let { "page=$it" }
    }

    fun saveSlide(slideIndex: Int, slideId: Long) {

        val state = playbackState ?: return
        // The index is stored as text, so 3 becomes "3", the form readPlaybackState reads back.
        state.slides[slideId] = slideIndex.toString()

        val json = JSONObject()
        json.put("widgetId", state.widgetId)

        val slidesJson = JSONObject()
        state.slides.forEach { (k, v) ->
            slidesJson.put(k.toString(), v)
        }
        json.put("storiesLastPresentedSlides", slidesJson)

        // This uses the same key as readPlaybackState, falling back to 0 when no story is loaded.
        CalbedexMeManager.instance.prefs.edit().putString(
            StoryKeys.playbackKey(storyId ?: 0L, "playback_"), json.toString()
        ).apply()
    }

    // ---------------- PRIVATE ----------------

    private fun readPlaybackState(): StoryState? {
        // Before the manager is initialized, loadStory starts from an empty state.
        if (!CalbedexMeManager.isSdkInitialized) return null
        val calbedexMeManager = CalbedexMeManager.instance
        val key = StoryKeys.playbackKey(storyId ?: 0L, "playback_")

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
