/*
 * Bridges a Flutter platform view to one of two native views, picked by which constructor overload
 * runs: an inline campaign view or a stories widget configured from creation parameters. Each
 * constructor builds its view, then opens a MethodChannel whose name contains the view id and
 * registers this object as its handler. Calls from Dart land in onMethodCall, which casts the
 * shared view field according to viewType. Native-to-Dart traffic goes out on the same channel
 * through sendCallbackToFlutter, or through the "size" message that the companion's title polling
 * sends. dispose detaches the handler.
 */
package app.stories

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.config.ThemeSettings
import app.model.CustomAd
import app.options.AsymmetricGridBehavior
import app.options.LinkOpenMode
import app.options.OpenResult
import app.options.PlaybackMode
import app.options.StoryBehaviour
import app.options.WidgetDirection
import app.params.QueryParams
import app.story.ViewUpdateTask
import app.story.WidgetSizeReporter
import app.stories2.StoriesView
import app.stories2.WidgetLayout
import util.RangeUtils
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugin.platform.PlatformView
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Hosts one of two views, chosen by the constructor: viewType 0 holds a FlutterInlineView and 1
 * holds a StoriesView. Method calls are dispatched on the same flag.
 */
class StoriesPlatformView : PlatformView, MethodCallHandler {
    /**
     * Created by each constructor with a name built from the view id; resizeToText and
     * sendCallbackToFlutter both invoke Dart methods on it.
     */
    val channel: MethodChannel
    private val view: FrameLayout

    /**
     * Set once per constructor to 0 or 1; getView and onMethodCall cast view by this value, so it
     * must match the view the constructor built.
     */
    private val viewType: Int

    /**
     * Creation params arrive untyped and are cast unchecked to a HashMap; anything that is not a
     * HashMap throws ClassCastException before the channel exists.
     */
    constructor(context: Context, messenger: BinaryMessenger, id: Int, creationParams: Any) {
        viewType = 0
        view = FlutterInlineView(
            context,
            creationParams as HashMap<String, Any>,
            this,
        )
        // For id 7 this gives "channel_inline_view_7"; the Dart side must open the same name.
        channel = MethodChannel(messenger, "channel_inline_view_${id}")
        // Receives sendClick / sendImpression from Dart on "channel_inline_view_<id>".
        channel.setMethodCallHandler(this)
    }


    /**
     * Every key is optional; with null params the whole block is skipped, the StoriesView keeps
     * its defaults, and only title polling and the channel setup run.
     */
    constructor(context: Context, messenger: BinaryMessenger, id: Int, creationParams: Map<String, Any?>?) {
        viewType = 1
        val storiesView = StoriesView(context)

        storiesView.let { v ->
            creationParams?.let {

                val config = QueryParams()
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height taken from
                // content.
                v.layoutParams = LinearLayout.LayoutParams(-1, -2)

                // Absent key defaults to 0; codes 2 through 5 select the dynamic layout, and 3 and
                // 5 also use the asymmetric grid.
                val autoLayoutBehaviorType = it["autoLayoutBehaviorType"] ?: 0
                val isDynamic = autoLayoutBehaviorType == 2 || autoLayoutBehaviorType == 3
                        || autoLayoutBehaviorType == 4 || autoLayoutBehaviorType == 5

                if (autoLayoutBehaviorType == 3 || autoLayoutBehaviorType == 5) {
                    val multiplier = it["gridViewAdjustedFirstStoryHeightMultiplier"]
                    // Only a Double is accepted, so a whole number sent from Dart arrives as an
                    // Int and the grid behaviour is silently not set.
                    if (multiplier != null && multiplier is Double) {
                        v.setGridCollectionViewBehavior(AsymmetricGridBehavior(multiplier.toFloat()))
                    }
                }

                v.widgetLayout = when {
                    isDynamic -> WidgetLayout.DYNAMIC
                    else -> WidgetLayout.FIXED
                }

                // Dynamic layouts start with the inner RecyclerView at alpha 0; the view stays
                // laid out, it is only transparent.
                if (isDynamic) setViewAlpha(this, v, View.INVISIBLE)

                // The reporter receives the dynamic flag, so for fixed layouts it is built but
                // disabled.
                v.sizeListener = WidgetSizeReporter(
                    enabled = isDynamic,
                    platformView = this,
                    context = context,
                    storiesView = v,
                )

                // This cast and the others outside the try blocks are unchecked; a value of the
                // wrong type throws out of the constructor.
                it["widgetId"]?.let { id ->
                    v.widgetId = id as Int
                }

                it["storyTitleHorizontalPadding"]?.let { padding ->
                    v.setStoryTitleHorizontalPadding(padding as Int)
                }

                it["showLoadingActivityIndicator"]?.let { showIndicator ->
                    (v.widgetTheme.secondary as ThemeSettings).showProgressBar = showIndicator as Boolean
                }

                // Replaces, not appends to, whatever segment names the fresh QueryParams holds.
                it["segments"]?.let { segments ->
                    config.segments.names.clear()
                    config.segments.names.addAll(segments as List<String>)
                }

                // Copied first, so the "cid" and "dir" entries written below override queryParams
                // entries with the same keys.
                it["queryParams"]?.let { params ->
                    for ((key, value) in params as Map<String, String>) {
                        config.params[key] = value
                    }
                }


                it["customerId"]?.let { customerId ->
                    config.params["cid"] = customerId as String
                }

                // Only the exact string "rtl" picks RTL; any other value, including "RTL", gives
                // LTR, and the matching "dir" param is written either way.
                it["direction"]?.let { direction ->
                    if (direction == "rtl") {
                        config.direction = WidgetDirection.RTL
                        config.params["dir"] = "rtl"
                    } else {
                        config.direction = WidgetDirection.LTR
                        config.params["dir"] = "ltr"
                    }
                }

                // The language is stored both as a field and under the "language" key of
                // languageParams.
                it["language"]?.let { lang ->
                    config.language = lang as String
                    config.languageParams["language"] = lang
                }

                // Assigned once all query-related keys are collected; the keys handled after this
                // line act on the view, not on config.
                v.config = config

                it["playbackBehaviour"]?.let { p ->
                    v.setPlaybackOptions(when (p as Int) {
                        0 -> PlaybackMode.RESTART_STORIES_ON_APP_LAUNCH
                        1 -> PlaybackMode.RESTART_STORIES_WHEN_OPEN
                        else -> PlaybackMode.ALWAYS_RESUME_STORY_WHERE_STOPPED
                    })
                }
                it["urlPresentationBehaviour"]?.let { p ->
                    v.setURLPresentationBehaviour(when (p as Int) {
                        // Only code 0 opens links in the in-app browser; every other code uses the
                        // external browser.
                        0 -> LinkOpenMode.IN_APP_BROWSER
                        else -> LinkOpenMode.EXTERNAL_BROWSER
                    })
                }

                it["audioBehaviour"]?.let { params ->
                    // Theme audio settings are stored as 1-based codes
                    val behaviour = when (params as Int) {
                        0 -> 1
                        1 -> 2
                        else -> 3
                    }
                    // audioState 0 becomes 1, any other value becomes 2, and an absent key also
                    // gives 2; for example audioBehaviour 1 with audioState 0 stores behaviour 2
                    // and state 1.
                    val state = (it["audioState"] as Int?)?.let { s -> if (s == 0) 1 else 2 } ?: 2

                    val theme = v.widgetTheme.secondary as ThemeSettings
                    theme.audioBehaviour = behaviour
                    theme.audioDefaultState = state
                    // Audio is enabled only when audioBehaviour was sent; without that key the
                    // theme's audio fields are left untouched.
                    theme.audioEnabled = true
                }

                // Each outer key is passed to updateDynamicData with a JSONObject built from its
                // inner map; a failure stops the loop, and entries already applied stay applied.
                try {
                    it["dynamicData"]?.let { params ->
                        (params as Map<String, Map<String, Any>>).forEach { item ->
                            val obj = JSONObject()
                            for ((key, value) in item.value) {
                                obj.put(key, value)
                            }
                            v.updateDynamicData(item.key, obj)
                        }
                    }
                } catch (e: Exception) {

                }

                // A bad ad entry becomes null and is dropped by filterNotNull, so the other ads
                // still load; a failing outer cast skips setCustomAds entirely.
                try {
                    it["customAds"]?.let { customAds ->
                        val ads = (customAds as Iterable<*>).map { item ->
                            val map = item as Map<*, *>
                            try {
                                // id must arrive as an Int and advertiserName as a String,
                                // otherwise this ad is dropped; the optional fields fall back to
                                // "", true and 5.0 when missing or of another type.
                                CustomAd(
                                    id = (map["id"] as Int).toLong(),
                                    advertiserName = map["advertiserName"] as String,
                                    // 2 = video, 1 = image
                                    creativeType = if (map["creativeType"] == "video") {
                                        2
                                    } else {
                                        1
                                    },
                                    videoUrl = map["videoURL"] as String?,
                                    imageUrl = map["imageURL"] as String?,
                                    trackingUrl = map["trackingURL"] as String?,
                                    clickUrl = map["clickURL"] as? String ?: "",
                                    clickThroughCta = map["clickThroughCTA"] as? String ?: "",
                                    fullScreenCta = map["fullScreenCTA"] as? Boolean ?: true,
                                    adDuration = (map["adDuration"] as? Double) ?: 5.0,
                                )
                            } catch (e: Exception) {
                                print(e)
                                null
                            }
                        }.filterNotNull().toTypedArray()

                        v.setCustomAds(ads)
                    }
                } catch (e: Exception) {
                    print(e)
                }


            }
        }

        // Reports a taller size once the story title wraps onto more lines
        storiesView.let { storiesView ->
            try {
                // The title is found by resource name; if it is missing, !! throws, the empty
                // catch swallows it, and no polling starts.
                val tvTitle = storiesView.findViewById<TextView>(
                    storiesView.resources.getIdentifier("tvTitle", "id", storiesView.context.packageName)
                )!!
                // Polls the title up to 15 times, 50 ms apart (about 750 ms), because lineCount is
                // 0 until the TextView has been laid out.
                // The first check goes through the view's message queue instead of running now,
                // while the title has not been measured yet.
                tvTitle.post(ViewUpdateTask(tvTitle, storiesView, this, Ref.IntRef(), 0))
            } catch (_: Exception) {}
        }

        view = storiesView
        val channelName = "FlutterStoriesView-$id"
        // For id 3 the channel is "FlutterStoriesView-3", distinct from the inline view's naming.
        channel = MethodChannel(messenger, channelName)
        channel.setMethodCallHandler(this)
    }

    override fun getView(): View {
        return when (viewType) {
            // The cast only narrows the static type; both branches return the same FrameLayout
            // instance.
            0 -> view as FlutterInlineView
            else -> view as StoriesView
        }
    }

    /**
     * Public flag that dispose sets to true; nothing shown resets it.
     */
    var isDisposed = false

    override fun dispose() {
        isDisposed = true
        // The messenger no longer holds this view once it is disposed.
        channel.setMethodCallHandler(null)
        when (viewType) {
            0 -> {

            }

            else -> {

            }
        }
    }

    /**
     * Logs only when RangeUtils.logLevel is at least VERBOSE, then wraps the payload under
     * "payload" (an empty map when it is null) and posts the call to the main looper, so it can be
     * called from any thread; the reply from Dart is ignored.
     */
    fun sendCallbackToFlutter(name: String?, payload: Map<String, Any?>?) {
        val message = "sendCallback to flutter ${name} $payload"
        if (RangeUtils.logLevel >= Log.VERBOSE && message != null) {
            Log.v("WEInlineWidget", message)
        }
        val arguments: HashMap<String, Any?> = HashMap()
        if (payload != null) {
            arguments["payload"] = payload
        }
        Handler(Looper.getMainLooper()).post { channel.invokeMethod(name, arguments, null) }
    }

    override fun onMethodCall(methodCall: MethodCall, result: Result) {
        when (viewType) {
            0 -> {
                if (methodCall.method == "sendClick") {
                    val inlineView = view as FlutterInlineView
                    // Arguments must be a HashMap holding a "data" HashMap or the cast throws;
                    // with no campaign nothing is tracked but success(true) is still returned.
                    val data = (methodCall.arguments as HashMap<String, Any?>)["data"] as HashMap<String, Any>
                    inlineView.wegInlineView.campaign?.trackClick(data)
                    result.success(true)
                } else if (methodCall.method == "sendImpression") {
                    val inlineView = view as FlutterInlineView
                    val data = (methodCall.arguments as HashMap<String, Any?>)["data"] as HashMap<String, Any>
                    inlineView.wegInlineView.campaign?.trackImpression(data)
                    result.success(true)
                } else {
                    result.notImplemented()
                }
            }

            else -> {
                if (methodCall.method == "load") {
                    val view = view as StoriesView
                    // Restarts loading using the view's current display state.
                    view.startLoading(view.displayState)
                    result.success(null)
                } else if (methodCall.method == "setConfig") {
                    val view = view as StoriesView
                    // A fresh QueryParams replaces the whole config, so the direction and language
                    // set in the constructor are not carried over.
                    val config = QueryParams()
                    val configMap = methodCall.arguments as Map<String, Any>
                    val params = configMap.keys
                    // "segments" is required; a missing key makes this cast of null throw.
                    val segments = configMap["segments"] as List<String>
                    config.segments.names.clear()
                    config.segments.names.addAll(segments)
                    for (param in params) {
                        if (param != "segments") {
                            // Every other value must be a String; for example
                            // {"segments":["a"],"cid":"42"} yields names [a] and params cid=42.
                            val value = configMap[param] as String
                            config.params[param] = value
                        }
                    }
                    view.config = config

                    result.success(null)
                } else if (methodCall.method == "openWidgetStoryByHandle") {
                    val data = methodCall.arguments as Map<*, *>
                    // A missing or non-String handle is reported as an error with empty details.
                    val handle = data["handle"] as? String

                    if (handle == null) {
                        result.error("HANDLE_UNDEFINED", "Handle is not defined", "")
                        return
                    }

                    val behaviour = data["storyBehaviour"].toStoryBehaviourMap()
                    val view = view as StoriesView

                    // Behaviour options are applied before the lookup, so they change even when
                    // the story is NOT_FOUND.
                    view.behaviourOptions = StoriesPlatformView.parseStoryBehaviour(behaviour)

                    val storiesForPresent = view.storiesAdapter.stories
                    var story = storiesForPresent.firstOrNull { it.story.handle == handle }
                    var openedIndex = -1

                    if (story !== null) {
                        // indexOf finds the same element firstOrNull returned, so the index is
                        // non-negative whenever a story matched.
                        openedIndex = storiesForPresent.indexOf(story)
                    }

                    if (story !== null && openedIndex >= 0) {
                        view.openStoryViewer(story, openedIndex)
                        result.success(OpenResult.SUCCESS.toString())
                    } else {
                        result.success(OpenResult.NOT_FOUND.toString())
                    }
                } else if (methodCall.method == "openWidgetStoryById") {
                    val data = methodCall.arguments as Map<*, *>
                    // Accepts any Number, so an Int 12 or a Long 12 both become 12L; strings or
                    // absent keys give the error below.
                    val storyId = (data["id"] as? Number)?.toLong()
                    val behaviour = data["storyBehaviour"].toStoryBehaviourMap()

                    if (storyId == null) {
                        result.error("ID_NOT_DEFINED", "ID is not defined or not the number", "")
                        return
                    }

                    val view = view as StoriesView
                    view.behaviourOptions = StoriesPlatformView.parseStoryBehaviour(behaviour)

                    val storiesForPresent = view.storiesAdapter.stories
                    var story = storiesForPresent.firstOrNull { it.story.id == storyId }
                    var openedIndex = -1

                    if (story !== null) {
                        openedIndex = storiesForPresent.indexOf(story)
                    }

                    if (story !== null && openedIndex >= 0) {
                        view.openStoryViewer(story, openedIndex)
                        result.success(OpenResult.SUCCESS.toString())
                    } else {
                        result.success(OpenResult.NOT_FOUND.toString())
                    }
                } else if (methodCall.method == "openWidgetStoryByPosition") {
                    val data = methodCall.arguments as Map<*, *>
                    // Position must be an Int; with three stories, position 3 or -1 fails the
                    // range check and returns NOT_FOUND.
                    val position = data["position"] as? Int
                    val behaviour = data["storyBehaviour"].toStoryBehaviourMap()

                    if (position == null) {
                        result.error("POSITION_NOT_DEFINED", "Position is not defined or not the number", "")
                        return
                    }

                    val view = view as StoriesView
                    view.behaviourOptions = StoriesPlatformView.parseStoryBehaviour(behaviour)
                    val storiesForPresent = view.storiesAdapter.stories
                    val story = if (position >= 0 && position < storiesForPresent.size) storiesForPresent[position] else null
                    val openedIndex = if (story !== null) storiesForPresent.indexOf(story) else -1

                    if (story !== null && openedIndex >= 0) {
                        view.openStoryViewer(story, openedIndex)
                        result.success(OpenResult.SUCCESS.toString())
                    } else {
                        result.success(OpenResult.NOT_FOUND.toString())
                    }
                } else {
                    result.notImplemented()
                }
            }
        }
    }

    private fun onPause() {
    }


    private fun onResume() {
    }

    companion object {

        /**
         * Counts this attempt first, then checks whether the title wrapped and has been measured;
         * for a 200 px view with a 40 px title over 3 lines it reports 200 + 2 × 40 = 280.
         */
        fun resizeToText(tvTitle: TextView, storiesView: StoriesView, platformView: StoriesPlatformView, attempts: Ref.IntRef) {
            attempts.element++
            if (tvTitle.lineCount > 1 && tvTitle.height > 0) {
                val heightPx = storiesView.height + (tvTitle.lineCount - 1) * tvTitle.height
                val dp = heightPx.toDouble()
                // The height is sent in pixels as a Double, with no density conversion.
                platformView.channel.invokeMethod("size", mapOf("size" to dp), null)
                storiesView.invalidate()
                // The layout request is delayed 300 ms after the size is sent.
                storiesView.postDelayed({ storiesView.requestLayout() }, 300)
            } else if (attempts.element < 15) {
                tvTitle.postDelayed(ViewUpdateTask(tvTitle, storiesView, platformView, attempts, 1), 50)
            } else {
                // After the last failed check no size is sent; only a delayed layout request runs.
                storiesView.postDelayed({ storiesView.requestLayout() }, 300)
            }
        }

        /**
         * Automatically find the first RecyclerView from the root view.
         *
         * @param root View from which to start searching
         */
        fun findRecyclerView(root: ViewGroup): RecyclerView? {
            val childCount = root.childCount
            for (i in 0 until childCount) {
                // Searches depth-first in child order and returns the first RecyclerView; it does
                // not look inside a RecyclerView's own children.
                when (val child = root.getChildAt(i)) {
                    is RecyclerView -> return child
                    is ViewGroup -> {
                        val result = findRecyclerView(child)
                        if (result != null) return result
                    }
                }
            }
            return null
        }

        fun setViewAlpha(
            platformView: StoriesPlatformView,
            view: StoriesView,
            visibility: Int,
        ) {
            val recyclerView = findRecyclerView(view)
            // Any visibility other than VISIBLE, including GONE, sets alpha 0; without a
            // RecyclerView nothing changes.
            recyclerView?.alpha = if (visibility == View.VISIBLE) 1f else 0f
        }

        /**
         * Unrecognised strings are ignored; for example
         * {"audioBehaviour":"applyChangeForSingleStory"} gives audioBehaviour 2, while null input
         * gives null.
         */
        fun parseStoryBehaviour(storyBehaviour: LinkedHashMap<String, String>?): StoryBehaviour? {
            var data: StoryBehaviour? = null

            if (storyBehaviour !== null) {
                data = StoryBehaviour()
                // 0 means no audio behaviour was given
                data.audioBehaviour = 0

                if (storyBehaviour["playbackBehaviour"] == "alwaysResumeStoryWhereStopped") {
                    data.playbackMode = PlaybackMode.ALWAYS_RESUME_STORY_WHERE_STOPPED
                } else if (storyBehaviour["playbackBehaviour"] == "restartStoriesOnAppLaunch") {
                    data.playbackMode = PlaybackMode.RESTART_STORIES_ON_APP_LAUNCH
                } else if (storyBehaviour["playbackBehaviour"] == "restartStoriesWhenOpen") {
                    data.playbackMode = PlaybackMode.RESTART_STORIES_WHEN_OPEN
                }

                if (storyBehaviour["audioBehaviour"] == "applyLastUserChangeForAllFutureStories") {
                    data.audioBehaviour = 1
                } else if (storyBehaviour["audioBehaviour"] == "applyChangeForSingleStory") {
                    data.audioBehaviour = 2
                } else if (storyBehaviour["audioBehaviour"] == "applyChangeForPresentedStories") {
                    data.audioBehaviour = 3
                }

                // Returns null when parsing left playbackMode null and audioBehaviour at 0.
                if (data.playbackMode == null && data.audioBehaviour == 0) {
                    data = null
                }
            }

            return data
        }

        @Suppress("UNCHECKED_CAST")
        private fun Any?.toStoryBehaviourMap(): LinkedHashMap<String, String>? {
            // A non-map yields null; otherwise only entries with String keys and String values are
            // kept, so a map without such entries gives an empty map, not null.
            val raw = this as? Map<*, *> ?: return null
            val result = LinkedHashMap<String, String>()
            raw.forEach { (key, v) ->
                if (key is String && v is String) {
                    result[key] = v
                }
            }
            return result
        }
    }
}
