/*
 * Packs several separate behaviours into one class, each chosen by the kind number a constructor
 * sets: subtitle cue lookup over timed or text nodes, file and text sharing through a chooser, a
 * key-value preferences wrapper, theme and layout lookups, a transport event sender, a bridge
 * codec holder, component and scheduler factories, a persisted queue loader and a font request
 * description. Each constructor stores its inputs in the five generic slots, and each instance
 * method casts those slots back to the types its own kind put there. A method therefore works only
 * on a store built by the matching constructor; on any other store the casts throw. The cue
 * methods share one sorted table of event times built at construction, and the preference methods
 * share one editor whose writes apply immediately.
 */
package app.share

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Pair
import android.view.View
import androidx.fragment.app.FragmentActivity
import attribution.AttributionLevel
import backends.BackendRegistry
import bridge.BridgeApi
import bridge.BridgeCallbacks
import bridge.BridgeChannel
import bridge.BridgeCodec
import com.google.firebase.auth.FirebaseAuthRegistrar
import components.ComponentContainer
import components.ComponentFactory
import components.Qualified
import app.config.DefaultConfiguration
import app.config.StoriesWidgetType
import app.config.ThemeSettings
import app.model.ConfigurationEntity
import app.model.FontEntity
import app.model.WidgetEntity
import app.ui.AttributeUtils
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import di.Factory
import eventstore.EventStore
import fontassets.FontKey
import shareplus.ConstantLambda
import lazyproviders.LazyProvider
import logging.Logger
import lottielog.LottieLog
import mediacue.MediaCue
import mediacue.MediaCueBuilder
import mediasub.Subtitle
import mediatimed.TimedNode
import mediatimed.TimedRegion
import mediatimed.TimedSpan
import mediautil.MediaUtil
import app.callback.ScheduleCallback
import app.channel.ChannelMessenger
import app.task.DispatchTask
import androidx.core.content.FileProvider
import messaging.MessageCodec
import org.json.JSONException
import org.json.JSONObject
import providers.Provider
import referral.PartnerData
import referral.ReferralClient
import scheduling.DefaultScheduler
import searchutil.SearchUtil
import shareplus.ShareLambda
import shareplus.ShareResultManager
import syncguard.SyncGuard
import tasks.CallbackTask
import textsub.CueSubtitle
import textsub.TextCue
import textsub.TextCueBuilder
import texttimed.TextNode
import texttimed.TextRegion
import texttimed.TextSpan
import transport.Encoding
import transport.Event
import transport.Transformer
import transportruntime.EncodedPayload
import transportruntime.EventBuilder
import transportruntime.TransportContext
import transportruntime.TransportRuntime
import workers.WorkScheduler
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayDeque
import java.util.Collections
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.regex.Pattern

class ReferralStore : Subtitle, ComponentFactory, CueSubtitle, Factory {
    // Selects which of the behaviours held by this shared class is active
    @JvmField
    val kind: Int
    /**
     * Each kind gives this slot its own type, e.g. preferences for kinds 8 and 13, the context for
     * kind 7 and the root node for kinds 4 and 10; methods cast it to the type their kind stores,
     * so calling a method meant for another kind throws.
     */
    @JvmField
    var primary: Any? = null
    /**
     * Per kind: the preferences editor (8), an optional activity (7), theme overrides (12), the
     * region map (4, 10), the encoding (9), the separator (13), the bridge API (2).
     */
    @JvmField
    var secondary: Any? = null
    /**
     * Per kind: the string deque (13), the result manager (7), the image map (4, 10), the
     * transformer (9), the certificate sets (6), the fonts (12), the lazily created codec (2).
     */
    @JvmField
    var collection: Any? = null
    /**
     * Per kind: the preferences key (13), the read-only style map (4, 10), the transport name (9),
     * the authority (6), the defaults (12), the partner data (8), the lazy PendingIntent flags
     * (7).
     */
    @JvmField
    var fallback: Any? = null
    /**
     * Per kind: sorted event times (4, 10), the executor (13), the runtime (9), the joined
     * identifier (6), the widget (12), a JSON object (8), the context (2), the lazy authority (7),
     * the asset manager or null (0).
     */
    @JvmField
    var auxiliary: Any? = null

    companion object {
        /**
         * Set by getInstance on first use and returned from then on; it is public and mutable, so
         * assigning null makes the next getInstance open a new store.
         */
        @JvmField
        var instance: ReferralStore? = null

        @JvmField
        var defaultTag: String? = null

        @JvmField
        var defaultSubject: String? = null

        /**
         * Logs the throwable's simple class name, message and full stack trace as one error entry
         * under a fixed tag; tr must be non-null, because the !! throws a NullPointerException
         * before anything is logged.
         */
        @JvmStatic
        fun logError(tr: Throwable?) {
            Log.e(
                "WebChromeClientImpl",
                "${tr!!.javaClass.simpleName}, " +
                        "Message: ${tr.message}, " +
                        "Stacktrace: ${Log.getStackTraceString(tr)}"
            )
        }

        /**
         * Builds a kind-13 store and fills its deque from the string saved under its key, split on
         * its separator. The value must contain the separator to load at all: "a,b," yields a and
         * b, while a lone "a" with no comma loads nothing. A missing key reads as the empty string
         * and leaves the queue empty.
         */
        @JvmStatic
        fun restoreQueue(
            preferences: SharedPreferences,
            executor: ScheduledThreadPoolExecutor
        ) : ReferralStore {
            val store = ReferralStore(preferences, executor)
            // Holding the deque's lock while clearing and refilling means code that locks the same
            // deque never sees it half-loaded.
            synchronized(store.collection as ArrayDeque<String>) {
                (store.collection as ArrayDeque<String>).clear()
                val queue = (store.primary as SharedPreferences).getString(
                    (store.fallback as String),
                    ""
                )
                if (!TextUtils.isEmpty(queue) && queue!!.contains((store.secondary as String))) {
                    val items = queue.split((store.secondary as String),  limit = 0)
                    if (items.isEmpty()) {
                        Log.e(
                            "FirebaseMessaging",
                            "Corrupted queue. Please check the queue contents and item separator provided"
                        )
                    }
                    // Kotlin's split keeps empty pieces, such as the one after a trailing comma or
                    // between two adjacent commas; this check drops them, so "a,,b" also loads
                    // just a and b.
                    for (item in items) {
                        if (!TextUtils.isEmpty(item)) {
                            (store.collection as ArrayDeque<String>).add(item)
                        }
                    }
                }
            }
            return store
        }

        /**
         * Returns the process-wide kind-8 store, creating it on the first call; the context passed
         * on later calls is ignored, so the preferences file stays the one opened through the
         * first caller's context.
         */
        @JvmStatic
        fun getInstance(context: Context) : ReferralStore {
            if (instance == null) {
                instance = ReferralStore(context)
            }
            return instance!!
        }

        /**
         * Returns the part of a MIME type before the first slash, e.g. "image/png" gives "image"
         * and "a/b/c" gives "a"; null or a value with no slash, such as "image", gives "*".
         * copyAndShareFiles uses it to find a shared top-level type.
         */
        @JvmStatic
        fun firstPathSegment(packageName: String?) : String {
            if (packageName != null && packageName.contains("/")) {
                return packageName.substring(0, packageName.indexOf("/"))
            }
            return "*"
        }
    }

    /**
     * Kind 5 leaves all five slots null, so any method that casts a slot to a non-null type throws
     * on this store unless the public slots are assigned afterwards.
     */
    constructor() {
        this.kind = 5
    }

    /**
     * General form used by the component factory and scheduler provider paths: create() reads the
     * slots as Qualified handles and get() as providers. The parameter list puts auxiliary before
     * fallback, unlike the field order.
     */
    constructor(
        primary: Any?,
        secondary: Any?,
        collection: Any?,
        auxiliary: Any?,
        fallback: Any?,
        kind: Int
    ) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
        this.collection = collection
        this.auxiliary = auxiliary
        this.fallback = fallback
    }

    /**
     * Kind 12 theme lookups: secondary holds the caller's overrides, which every theme getter
     * consults first, and fallback a DefaultConfiguration used last. The configuration, fonts and
     * widget slots start null, and the getters treat null as absent and move on to the next
     * source.
     */
    constructor (
        overrides: ThemeSettings?
    ) {
        this.kind = 12
        this.primary = null as Any?
        this.secondary = overrides
        this.collection = null as Any?
        this.auxiliary = null as Any?
        this.fallback = DefaultConfiguration()
    }

    // Typed views of the kind-12 slots
    val themeSettings: ThemeSettings get() = secondary as ThemeSettings
    /**
     * Each view is a plain cast, so reading themeSettings or defaults on a store of another kind
     * throws, and the three nullable views return null until their slot is set.
     */
    internal val configuration: ConfigurationEntity? get() = primary as ConfigurationEntity?
    val widget: WidgetEntity? get() = auxiliary as WidgetEntity?
    val fonts: List<FontEntity>? get() = collection as List<FontEntity>?
    val defaults: DefaultConfiguration get() = fallback as DefaultConfiguration

    /**
     * Kind 7 sharing: primary is the context used for starting activities, broadcasts and
     * FileProvider URIs, and collection is the result manager that startIntent notifies. secondary
     * starts null; when an activity is assigned there, it is preferred for starting the chooser,
     * for the cache folder and for permission grants.
     */
    constructor(
        context: Context,
        manager: ShareResultManager
    ) {
        this.kind = 7
        this.primary = context
        this.secondary = null
        this.collection = manager
        // Both values are computed on first access and then cached: auxiliary yields the
        // FileProvider authority, cast to String in copyAndShareFiles, and fallback the
        // PendingIntent flag number, cast to Number in both share methods.
        this.auxiliary = lazy(ShareLambda(this, 0))
        this.fallback = lazy(ConstantLambda(3))
    }

    /**
     * Kind 2 bridge: primary keeps the messenger, secondary a BridgeApi over a channel on that
     * messenger, auxiliary the context runOnMainThread uses, and fallback the callbacks.
     * collection stays null, so getCodec creates the codec on first use.
     */
    constructor(
        binaryMessenger: ChannelMessenger,
        context: Context?,
        callbacks: BridgeCallbacks?
    ) {
        this.kind = 2
        this.primary = binaryMessenger
        val response = CallbackTask(BridgeChannel(binaryMessenger), 3)
        this.secondary = BridgeApi(response)
        this.auxiliary = context
        this.fallback = callbacks
    }

    /**
     * Kind 0 font assets: a FontKey in primary, two empty maps in secondary and collection, and
     * the file suffix in fallback. The asset manager comes from the callback's view; a callback
     * that is not a View, including null, logs a warning and leaves auxiliary null.
     */
    constructor(
        callback: Drawable.Callback?
    ) {
        this.kind = 0
        this.primary = FontKey()
        this.secondary = HashMap<Any?, Any?>()
        this.collection = HashMap<Any?, Any?>()
        this.fallback = ".ttf"
        if (callback !is View) {
            LottieLog.warning("LottieDrawable must be inside of a view for images to work.")
            this.auxiliary = null
        } else {
            this.auxiliary = callback.getContext().getAssets()
        }
    }

    /**
     * Kind 9 transport: sendEvent reads the context from primary, the name from fallback, the
     * encoding from secondary, the transformer from collection and the runtime from auxiliary.
     * Nothing is checked here; sendEvent rejects a null name or transformer when it runs.
     */
    constructor (
        transportContext: TransportContext?,
        transportName: String?,
        encoding: Encoding?,
        transformer: Transformer?,
        runtime: TransportRuntime?,
    ) {
        this.kind = 9
        this.primary = transportContext
        this.fallback = transportName
        this.secondary = encoding
        this.collection = transformer
        this.auxiliary = runtime
    }

    /**
     * Kind 4 timed cues: primary is the root node, secondary the region map keyed by region id,
     * collection the Base64 image data keyed by image id, and fallback a read-only view of the
     * style map, so nothing can change it through this store. The event-time table that the time
     * methods search is built here.
     */
    constructor(
        dispatcher: TimedNode?,
        string: HashMap<*, *>,
        partitionPrefsFile: HashMap<*, *>?,
        newEdge: HashMap<*, *>?,
    ) {
        this.kind = 4
        this.primary = dispatcher
        this.secondary = partitionPrefsFile
        this.collection = newEdge
        this.fallback = Collections.unmodifiableMap(string)
        // A TreeSet sorts and deduplicates the times, e.g. node times 2500, 0, 1000, 1000 become
        // [0, 1000, 2500]; the ascending order is what the binary search in getNextEventTimeIndex
        // relies on. The node must be non-null and every collected time non-null, or the !!
        // throws.
        var thing: Set<Long?> = TreeSet<Long?>()
        dispatcher!!.collectTimes(thing, false)
        var array = LongArray(thing.size)
        for (pair in thing.withIndex()){
            array[pair.index] = pair.value!!
        }
        this.auxiliary = array
    }

    /**
     * Kind 10 has the same slot layout as kind 4 but holds text nodes and regions; getCues and
     * getNextEventTimeIndex take their else branch for it.
     */
    constructor(
        dispatcher: TextNode?,
        string: HashMap<*, *>,
        partitionPrefsFile: HashMap<*, *>?,
        newEdge: HashMap<*, *>?,
    ) {
        this.kind = 10
        this.primary = dispatcher
        this.secondary = partitionPrefsFile
        this.collection = newEdge
        this.fallback = Collections.unmodifiableMap(string)
        // Builds the same sorted, deduplicated table as kind 4; e.g. times 40, 10, 40 become [10,
        // 40], so getEventTimeCount returns 2.
        var thing: Set<Long?> = TreeSet<Long?>()
        dispatcher!!.collectTimes(thing, false)
        var array = LongArray(thing.size)
        for (pair in thing.withIndex()){
            array[pair.index] = pair.value!!
        }
        this.auxiliary = array
    }

    /**
     * Kind 6 font request: fallback holds the authority, primary the package, secondary the query,
     * and collection the certificate sets, which toString reads as a list of lists of byte arrays.
     */
    constructor(
        providerAuthority: String,
        providerPackage: String,
        query: String?,
        certificates: List<*>,
    ) {
        this.kind = 6
        this.fallback = providerAuthority
        this.primary = providerPackage
        this.secondary = query
        this.collection = certificates
        // Joins the three strings with hyphens, e.g. authority "a", package "b" and query "q" give
        // "a-b-q"; a null query appears as the text "null".
        this.auxiliary = "$providerAuthority-$providerPackage-$query"
    }

    /**
     * Kind 13 queue: the deque starts empty and restoreQueue fills it; primary is the preferences
     * it reads, fallback the key, secondary the separator, and auxiliary keeps the executor.
     */
    constructor(
        preferences: SharedPreferences?,
        executor: ScheduledThreadPoolExecutor?
    ) {
        this.kind = 13
        this.collection = ArrayDeque<String>()
        this.primary = preferences
        this.fallback = "topic_operation_queue"
        this.secondary = ","
        this.auxiliary = executor
    }

    /**
     * Kind 8 preferences: primary opens the named file in private mode, and secondary keeps one
     * editor that every put method and the reset path share. collection and auxiliary start as
     * empty JSON objects, getJsonString reads auxiliary, and fallback holds the partner parameters
     * that putPartnerData serialises.
     */
    constructor (
        context: Context,
    ) {
        this.kind = 8
        this.collection = JSONObject()
        this.auxiliary = JSONObject()
        JSONObject()
        this.fallback = PartnerData()
        this.primary = context.getSharedPreferences("branch_referral_shared_pref", 0)
        this.secondary = (this.primary as SharedPreferences ).edit()
    }

    /**
     * Hands the five slots, as Qualified handles in the order primary, secondary, collection,
     * auxiliary, fallback, together with the container to the registrar's component lambda and
     * returns what it builds. Non-null slots that are not Qualified make the casts throw.
     */
    override fun create(container: ComponentContainer?): Any {
        val firebaseAppForeground = this.auxiliary as Qualified?
        val firebaseInstallationsInternal = this.fallback as Qualified?
        return FirebaseAuthRegistrar.`_lambda$getComponents$0`(
            primary as Qualified?,
            secondary as Qualified?,
            collection as Qualified?,
            firebaseAppForeground,
            firebaseInstallationsInternal,
            container
        )
    }

    /**
     * index must be below getEventTimeCount().
     */
    override fun getEventTime(index: Int): Long {
        // Reads the ascending table built by the kind-4 or kind-10 constructor, so getEventTime(0)
        // is the earliest time; an index outside the table throws ArrayIndexOutOfBoundsException.
        return (auxiliary as LongArray)[index]
    }

    /**
     * Builds the cues for timeUs. Kind 4 uses the timed node types and any other kind the text
     * node types, so a store holding neither fails on the first cast. Image cues come first, in
     * the order the node reported them, then one text cue per region in ascending region-id order,
     * because the TreeMap sorts its keys.
     */
    override fun getCues(timeUs: Long) : List<Any?> {
        return when (this.kind) {
            4 -> {
                val node = primary as TimedNode
                val images = ArrayList<Pair<String, String>>()
                // Gathers (region id, image id) pairs for timeUs, starting from the node's own
                // region.
                node.collectImages(timeUs, node.regionId, images)
                val texts = TreeMap<String, MediaCueBuilder>()
                // Fills one text builder per region id for timeUs; applyStyles then styles those
                // builders, using the style map in fallback and the regions in secondary, before
                // their text is cleaned up below.
                node.collectText(timeUs, false, node.regionId, texts)
                val regions = secondary as HashMap<String, TimedRegion>
                node.applyStyles(timeUs, fallback as Map<String, Any?>, regions, node.regionId, texts)
                val list = ArrayList<Any>()
                for (pair in images) {
                    // An image id with no entry in the image map is skipped rather than failing,
                    // but a found image's region must exist in the region map, or the !! below
                    // throws.
                    val imageData = (collection as HashMap<String, String>)[pair.second]
                        ?: continue
                    // Flag 0 is Base64.DEFAULT. Text that is not valid Base64 makes decode throw
                    // IllegalArgumentException, and bytes that are not an image make
                    // decodeByteArray return null.
                    val data = Base64.decode(imageData, 0)
                    val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                    val region = regions[pair.first]!!
                    list.add(
                        MediaCue(
                            null, null, null, bitmap, region.line,
                            0, region.lineAnchor, region.position, 0,
                            Int.MIN_VALUE, -3.4028235E38f, region.width,
                            region.height, false, -16777216, region.verticalType, 0.0f
                        )
                    )
                }
                // Each text region must exist in the region map, and its builder must hold a
                // SpannableStringBuilder, which is edited in place before the cue is built.
                for (entry in texts.entries) {
                    val region = regions[entry.key]!!
                    val cueBuilder = entry.value
                    val text = cueBuilder.text!!
                    val builder = text as SpannableStringBuilder
                    // Deletes the characters under every TimedSpan, e.g. "ab", then "XY" under
                    // such a span, then "cd" becomes "abcd".
                    for (span in builder.getSpans(0, builder.length, TimedSpan::class.java)) {
                        builder.replace(builder.getSpanStart(span), builder.getSpanEnd(span), "")
                    }
                    // Collapse runs of spaces into one
                    var i = 0
                    // The space at i is deleted along with all but the last space of its run: for
                    // "a   b", at i = 1 end stops at 4, count is 2 and delete(1, 3) leaves "a b".
                    // Deleting at or after i means no unvisited character is skipped.
                    while (i < builder.length) {
                        if (builder[i] == ' ') {
                            val start = i + 1
                            var end = start
                            while (end < builder.length && builder[end] == ' ') {
                                end++
                            }
                            val count = end - start
                            if (count > 0) {
                                builder.delete(i, count + i)
                            }
                        }
                        i++
                    }
                    // The remaining passes trim around line breaks; traced on " a  \n b ": after
                    // collapsing it is " a \n b ", this drops the leading space ("a \n b "), the
                    // next loop removes the space after the break ("a \nb "), then the trailing
                    // space goes ("a \nb"), then the space before the break ("a\nb"), and finally
                    // any trailing break.
                    if (builder.length > 0 && builder[0] == ' ') {
                        builder.delete(0, 1)
                    }
                    i = 0
                    // Stops one short of the end so builder[next] is always in range; an empty
                    // builder gives a bound of -1 and the loop does not run.
                    while (i < builder.length - 1) {
                        if (builder[i] == '\n') {
                            val next = i + 1
                            if (builder[next] == ' ') {
                                builder.delete(next, i + 2)
                            }
                        }
                        i++
                    }
                    if (builder.length > 0 && builder[builder.length - 1] == ' ') {
                        builder.delete(builder.length - 1, builder.length)
                    }
                    i = 0
                    while (i < builder.length - 1) {
                        if (builder[i] == ' ') {
                            val next = i + 1
                            if (builder[next] == '\n') {
                                builder.delete(i, next)
                            }
                        }
                        i++
                    }
                    if (builder.length > 0 && builder[builder.length - 1] == '\n') {
                        builder.delete(builder.length - 1, builder.length)
                    }
                    // Placement comes from the region the text belongs to, replacing what the
                    // builder held; the region's width becomes the cue size.
                    cueBuilder.line = region.line
                    cueBuilder.lineType = region.lineType
                    cueBuilder.lineAnchor = region.lineAnchor
                    cueBuilder.position = region.position
                    cueBuilder.size = region.width
                    cueBuilder.textSize = region.textSize
                    cueBuilder.textSizeType = region.textSizeType
                    cueBuilder.verticalType = region.verticalType
                    list.add(cueBuilder.build())
                }
                list
            }
            else -> {
                // Same steps as the kind-4 branch, using text nodes, regions, spans, cue builders
                // and TextCue, again with images before text cues ordered by region id.
                val node = primary as TextNode
                val images = ArrayList<Pair<String, String>>()
                node.collectImages(timeUs, node.regionId, images)
                val texts = TreeMap<String, TextCueBuilder>()
                node.collectText(timeUs, false, node.regionId, texts)
                val regions = secondary as HashMap<String, TextRegion>
                node.applyStyles(timeUs, fallback as Map<String, Any?>, regions, node.regionId, texts)
                val list = ArrayList<Any>()
                for (pair in images) {
                    // Missing image ids are skipped here too; the matching region must exist.
                    val imageData = (collection as HashMap<String, String>)[pair.second]
                        ?: continue
                    val data = Base64.decode(imageData, 0)
                    val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                    val region = regions[pair.first]!!
                    list.add(
                        TextCue(
                            null, null, null, bitmap, region.line,
                            0, region.lineAnchor, region.position, 0,
                            Int.MIN_VALUE, -3.4028235E38f, region.width,
                            region.height, false, -16777216, region.verticalType, 0.0f
                        )
                    )
                }
                for (entry in texts.entries) {
                    val region = regions[entry.key]!!
                    val cueBuilder = entry.value
                    val text = cueBuilder.text!!
                    val builder = text as SpannableStringBuilder
                    // Deletes the text under every TextSpan before the whitespace passes, as the
                    // other branch does for TimedSpan.
                    for (span in builder.getSpans(0, builder.length, TextSpan::class.java)) {
                        builder.replace(builder.getSpanStart(span), builder.getSpanEnd(span), "")
                    }
                    // Collapse runs of spaces into one
                    var i = 0
                    // Same collapse as in the kind-4 branch, so "x  y" becomes "x y".
                    while (i < builder.length) {
                        if (builder[i] == ' ') {
                            val start = i + 1
                            var end = start
                            while (end < builder.length && builder[end] == ' ') {
                                end++
                            }
                            val count = end - start
                            if (count > 0) {
                                builder.delete(i, count + i)
                            }
                        }
                        i++
                    }
                    // Leading space, spaces after and before line breaks, one trailing space and
                    // one trailing break are removed in that order, e.g. "x \n y\n" ends as
                    // "x\ny".
                    if (builder.length > 0 && builder[0] == ' ') {
                        builder.delete(0, 1)
                    }
                    i = 0
                    while (i < builder.length - 1) {
                        if (builder[i] == '\n') {
                            val next = i + 1
                            if (builder[next] == ' ') {
                                builder.delete(next, i + 2)
                            }
                        }
                        i++
                    }
                    if (builder.length > 0 && builder[builder.length - 1] == ' ') {
                        builder.delete(builder.length - 1, builder.length)
                    }
                    i = 0
                    while (i < builder.length - 1) {
                        if (builder[i] == ' ') {
                            val next = i + 1
                            if (builder[next] == '\n') {
                                builder.delete(i, next)
                            }
                        }
                        i++
                    }
                    if (builder.length > 0 && builder[builder.length - 1] == '\n') {
                        builder.delete(builder.length - 1, builder.length)
                    }
                    // Copies the same region fields onto the builder as the kind-4 branch before
                    // building.
                    cueBuilder.line = region.line
                    cueBuilder.lineType = region.lineType
                    cueBuilder.lineAnchor = region.lineAnchor
                    cueBuilder.position = region.position
                    cueBuilder.size = region.width
                    cueBuilder.textSize = region.textSize
                    cueBuilder.textSizeType = region.textSizeType
                    cueBuilder.verticalType = region.verticalType
                    list.add(cueBuilder.build())
                }
                list
            }
        }
    }

    /**
     * A result past the last time means no later event, and -1 is returned; e.g. with times [0,
     * 1000, 2500] and timeUs = 3000.
     */
    override fun getNextEventTimeIndex(timeUs: Long): Int {
        // Kind 4 searches with MediaUtil and every other kind with SearchUtil, both over the table
        // built in the constructor; only the past-the-end result is remapped, and other indexes
        // pass through unchanged.
        return when (this.kind) {
            4 -> {
                val times = this.auxiliary as LongArray
                val index = MediaUtil.binarySearchCeil(times, timeUs, false)
                if (index >= times.size) -1 else index
            }
            else -> {
                val thisCollection = this.auxiliary as LongArray
                val index = SearchUtil.binarySearchCeil(thisCollection, timeUs, false)
                if (index >= thisCollection.size) -1 else index
            }
        }
    }

    override fun getEventTimeCount(): Int {
        // Counts distinct event times, since the constructors deduplicate through a TreeSet; a
        // store without a time table fails the cast.
        return (auxiliary as LongArray ).size
    }

    /**
     * Asks each provider slot for its value at call time and builds a new DefaultScheduler from
     * them, so each call returns a fresh scheduler. collection must be a LazyProvider and the
     * other four slots Providers, all non-null.
     */
    override fun get() : Any {
        val executor = (primary as Provider).get() as Executor
        val registry = (secondary as Provider).get() as BackendRegistry
        val workScheduler = (collection as LazyProvider).get() as WorkScheduler
        val eventStore = (auxiliary as Provider).get() as EventStore
        val guard = (fallback as Provider).get() as SyncGuard
        return DefaultScheduler(executor, registry, workScheduler, eventStore, guard)
    }

    /**
     * Creates the codec on the first call, stores it in collection and returns that same instance
     * afterwards; the codec is given this store. The kind-2 constructor leaves collection null,
     * which is what triggers creation.
     */
    fun getCodec(): MessageCodec {
        var theVar = this.collection as BridgeCodec?
        if (theVar == null) {
            theVar = BridgeCodec(this)
            this.collection = theVar
        }
        return theVar
    }

    fun sendEvent(event: Event, callback: ScheduleCallback?) {
        // Encodes the event and hands it to the scheduler's executor; the method returns once the
        // task is queued. Name and transformer are checked first, so a missing one throws
        // NullPointerException before anything is built, and the runtime's scheduler must be a
        // DefaultScheduler.
        val transportContext = this.primary as TransportContext
        val transportName = this.fallback as String?
        if (transportName == null) {
            throw NullPointerException("Null transportName")
        }
        val transformer = this.collection as Transformer?
        if (transformer == null) {
            throw NullPointerException("Null transformer")
        }
        val encoding = this.secondary as Encoding?
        val runtime = this.auxiliary as TransportRuntime
        // The event's priority goes into a new context taken from the stored one, which stays
        // unchanged.
        val prioritized = transportContext.withPriority(event.priority)
        val builder = EventBuilder()
        builder.metadata = HashMap()
        // Both times are read from the runtime's clocks at send time: the event clock for
        // eventMillis and the uptime clock for uptimeMillis.
        builder.eventMillis = runtime.eventClock.getTime()
        builder.uptimeMillis = runtime.uptimeClock.getTime()
        builder.transportName = transportName
        // The transformer must return a ByteArray, or the cast throws; the encoding, which may be
        // null, is stored with the bytes.
        builder.encodedPayload = EncodedPayload(encoding, transformer.apply(event.payload) as ByteArray)
        builder.code = null
        val productData = event.productData
        // A product id is set only when the event carries product data; otherwise the builder
        // keeps its own value.
        if (productData != null) {
            builder.productId = productData.productId
        }
        val record = builder.build()
        val scheduler = runtime.scheduler as DefaultScheduler
        scheduler.executor.execute(DispatchTask(scheduler, prioritized, callback, record, 7))
    }

    /**
     * With an activity present, the intent is started for a result under request code 22643, so
     * the result returns to that activity. Without one, it starts from the plain context, which
     * requires FLAG_ACTIVITY_NEW_TASK, and the result manager is told at once that no result will
     * follow.
     */
    fun startIntent(intent: Intent) {
        val activity = this.secondary as FragmentActivity?
        if (activity != null) {
            activity.startActivityForResult(intent, 22643)
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val safeUnawaited = this.collection as ShareResultManager?
            if (safeUnawaited!!.called.compareAndSet(false, true)) {
                val methodChannelResult = safeUnawaited.callback
                if (methodChannelResult != null) {
                    methodChannelResult.success("dev.fluttercommunity.plus/share/unavailable")
                    safeUnawaited.callback = null
                }
            }
            (this.primary as Context).startActivity(intent)
        }
    }

    fun setLinkClickId(linkClickID: String?) {
        this.putStringPref("bnc_link_click_id", linkClickID)
    }

    fun setSessionParams(sessionParams: String?) {
        this.putStringPref("bnc_session_params", sessionParams)
    }

    /**
     * Each write goes through the shared editor and is applied at once; apply updates what later
     * reads of these preferences see immediately and writes to disk in the background. A null
     * value removes the key, after which getPrefString returns the no-value marker.
     */
    fun putStringPref(key: String?, value: String?) {
        (this.secondary as SharedPreferences.Editor).putString(key, value).apply()
    }

    /**
     * Here and in putLongPref the value comes before the key, the reverse of putStringPref.
     */
    fun putIntPref(value: Int, key: String?) {
        (this.secondary as SharedPreferences.Editor).putInt(key, value).apply()
    }

    fun putLongPref(value: Long, key: String?) {
        (this.secondary as SharedPreferences.Editor).putLong(key, value).apply()
    }

    /**
     * A missing key gives the marker "bnc_no_value" instead of null; callers compare against that
     * marker to tell an absent value from a stored one.
     */
    fun getPrefString(key: String?) : String? {
        return (this.primary as SharedPreferences).getString(key, "bnc_no_value")
    }

    fun getBooleanPref(key: String?) : Boolean {
        return (this.primary as SharedPreferences).getBoolean(key, false)
    }

    /**
     * Reads a long value, 0 when the key is missing.
     */
    fun getSize(key: String?) : Long {
        return (this.primary as SharedPreferences).getLong(key, 0L)
    }

    /**
     * With an Activity context, runOnUiThread runs the task at once if already on the UI thread
     * and posts it otherwise; any other or null context posts it to the main looper, where quit
     * must be non-null.
     */
    fun runOnMainThread(quit: Runnable?) {
        val thisContext = this.auxiliary as Context?
        if (thisContext is Activity) {
            thisContext.runOnUiThread(quit)
        } else {
            Handler(Looper.getMainLooper()).post(quit!!)
        }
    }

    /**
     * Turns the two-level partner parameter map into nested JSON objects under "partner_data" in
     * response, replacing any value already there; e.g. {p1: {a: 1}} becomes "partner_data":
     * {"p1": {"a": 1}}. An empty map still writes an empty object.
     */
    fun putPartnerData(response: JSONObject) {
        val request = JSONObject()
        val partnerParams = (this.fallback as PartnerData).params as Map<String, ConcurrentHashMap<String, Any?>>
        for (entry in partnerParams.entries) {
            val variableValue = JSONObject()
            for (entry2 in entry.value.entries) {
                variableValue.put(entry2.key, entry2.value)
            }
            request.put(entry.key, variableValue)
        }
        response.put("partner_data", request)
    }

    /**
     * Stores the actions as one comma-joined string, e.g. ["a", "b"] becomes "a,b"; an empty list
     * stores the no-value marker, so getActions returns an empty list. An action that contains a
     * comma reads back as two actions.
     */
    fun setActions(actions: ArrayList<String>) {
        if (actions.size == 0) {
            putStringPref("bnc_actions", "bnc_no_value")
            return
        }
        var value = ""
        for (action in actions) {
            value = value + action + ","
        }
        // Drops the comma appended after the last action.
        putStringPref("bnc_actions", value.substring(0, value.length - 1))
    }

    /**
     * The !! holds because getPrefString substitutes the marker for a missing key. Pattern.split
     * drops trailing empty strings, so a stored "a,b," reads back as [a, b].
     */
    fun getActions() : ArrayList<String> {
        val value = getPrefString("bnc_actions")!!
        if (value == "bnc_no_value") {
            return ArrayList()
        }
        val list = ArrayList<String>()
        Collections.addAll(list, *Pattern.compile(",").split(value))
        return list
    }

    /**
     * Runs only when the stored key differs from key, which includes the first call, when the
     * stored value is the marker. It wipes every preference except four link values, writes the
     * new key, and empties the client's link cache and request queue if a client exists.
     */
    fun resetForBranchKey(key: String?) {
        if (getPrefString("bnc_branch_key") != key) {
            // The four values must be read before clear() takes effect. An absent value comes back
            // as the marker and is written back as that literal text, which reads the same
            // afterwards.
            val value = getPrefString("bnc_link_click_id")
            val linkClickIdentifier = getPrefString("bnc_link_click_identifier")
            val appLink = getPrefString("bnc_app_link")
            val pushIdentifier = getPrefString("bnc_push_identifier")
            (this.secondary as SharedPreferences.Editor).clear()
            setLinkClickId(value)
            putStringPref("bnc_link_click_identifier", linkClickIdentifier)
            putStringPref("bnc_app_link", appLink)
            putStringPref("bnc_push_identifier", pushIdentifier)
            (this.secondary as SharedPreferences.Editor).apply()
            // The new key is written after the wipe, so it is kept.
            putStringPref("bnc_branch_key", key)
            // Skipped when no client instance exists yet; otherwise its cached links and queued
            // requests are dropped.
            if (ReferralClient.getInstance() != null) {
                ReferralClient.getInstance().linkCache.clear()
                ReferralClient.getInstance().requestQueue.clear()
            }
        }
    }

    fun setInitialReferrer(initialReferrer: String?) {
        Logger.verbose("setInitialReferrer $initialReferrer")
        putStringPref("bnc_initial_referrer", initialReferrer)
    }

    /**
     * An empty object stores the marker rather than "{}", and getReferringParams turns the marker
     * back into an empty object.
     */
    fun saveReferringParams(urlQueryParameters: JSONObject) {
        if (urlQueryParameters.length() == 0) {
            putStringPref("bnc_referringUrlQueryParameters", "bnc_no_value")
            return
        }
        putStringPref("bnc_referringUrlQueryParameters", urlQueryParameters.toString())
    }

    /**
     * Reads key from the JSON object in auxiliary and returns its string form, e.g. the number 5
     * becomes "5"; a missing key throws JSONException inside, which is logged and gives null.
     */
    fun getJsonString(key: String?) : String? {
        return try {
            (this.auxiliary as JSONObject ).get(key).toString()
        } catch (e: JSONException) {
            Logger.error(e.message)
            null
        }
    }

    /**
     * Opens a chooser for plain text. The title goes in as the subject extra, and the chooser
     * itself gets no title. The chooser is given the IntentSender of a broadcast to
     * SharePlusPendingIntent.
     */
    fun shareText(
        contentText: String,
        chooserTitle: String?,
    ) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        shareIntent.putExtra("android.intent.extra.TEXT", contentText)
        if (chooserTitle != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, chooserTitle)
        }
        val currentActivity = this.primary as Context
        // FLAG_UPDATE_CURRENT is ORed into the flags from fallback, so a repeat share with request
        // code 0 updates the existing PendingIntent rather than creating a second one.
        val build = PendingIntent.getBroadcast(
            currentActivity,
            0,
            Intent(currentActivity, SharePlusPendingIntent::class.java),
            ((this.fallback as Lazy<*>).value as Number).toInt() or PendingIntent.FLAG_UPDATE_CURRENT
        ).intentSender
        val shareIntent2 = Intent.createChooser(shareIntent, null, build)
        this.startIntent(shareIntent2)
    }

    /**
     * Copies each source into a share folder in the cache, turns each copy into a FileProvider URI
     * and opens a chooser for them. The folder is emptied first, so copies from an earlier share
     * are gone. A source inside that folder, a missing source, or a failed delete or directory
     * creation throws before any chooser opens.
     */
    @Throws(IOException::class)
    fun copyAndShareFiles(
        srcFilePaths: List<String>,
        mimeTypes: List<String>?,
        text: String?,
        title: String?,
    ) {
        // Clear the destination folder
        val cacheDirectory = this.cacheDirectory()
        // Clearing runs only when the folder exists and has entries; each entry is deleted, then
        // the folder, which the copy loop recreates.
        val cacheDirContents: Array<File?>? = cacheDirectory.listFiles()
        if (cacheDirectory.exists() && cacheDirContents != null && cacheDirContents.isNotEmpty()) {
            for (cacheDirContent in cacheDirContents) {
                cacheDirContent!!.delete()
            }
            cacheDirectory.delete()
        }

        // Copy each file to the cacheDirectory and capture its URI using a FileProvider
        val fileUris = ArrayList<Uri>(srcFilePaths.size)
        for (srcFilePath in srcFilePaths) {
            val srcFile = File(srcFilePath)
            // A source whose canonical path starts with the share folder's canonical path is
            // refused with an IOException; if a canonical path cannot be computed, the check
            // counts as false and copying goes on.
            val result = try {
                val srcFileCanonicalPath = srcFile.canonicalPath
                val cacheDirectoryCanonicalPath = cacheDirectory().canonicalPath
                srcFileCanonicalPath.startsWith(cacheDirectoryCanonicalPath)
            } catch (_: IOException) {
                false
            }
            if (result) {
                throw IOException("Shared file can not be located in '${cacheDirectory().canonicalPath}'")
            }
            // Recreated here because the clearing step may have deleted it.
            cacheDirectory().apply {
                if (!exists()) {
                    mkdirs()
                }
            }
            // The copy keeps only the source's name, so two sources with the same name end in one
            // destination: the later one replaces the earlier copy, and both URIs name that file.
            val destinationFile = File(cacheDirectory(), srcFile.name)
            if (!srcFile.exists()) {
                throw FileSystemException(srcFile, null, "The source file doesn't exist.")
            }
            if (destinationFile.exists() && !destinationFile.delete()) {
                throw FileSystemException(
                    srcFile, destinationFile,
                    "Tried to overwrite the destination, but failed to delete it."
                )
            }
            // A source directory yields only an empty directory of that name; its contents are not
            // copied.
            if (srcFile.isDirectory) {
                if (!destinationFile.mkdirs()) {
                    throw FileSystemException(srcFile, destinationFile, "Failed to create target directory.")
                }
            } else {
                destinationFile.parentFile?.mkdirs()
                FileInputStream(srcFile).use { input ->
                    FileOutputStream(destinationFile).use { output ->
                        input.copyTo(output)
                    }
                }
            }
            // The activity, when set, is the context for the URI; the authority comes from the
            // lazy value in auxiliary.
            val currentActivity = (this.secondary as FragmentActivity?) ?: this.primary as Context
            val authority = (this.auxiliary as Lazy<*>).value as String
            val newUri = FileProvider.getUriForFile(
                currentActivity,
                authority,
                destinationFile
            )
            fileUris.add(newUri)
        }

        // Share the destination folder
        val shareIntent = Intent()
        when {
            // With no files and non-blank text, only the text is shared and the method returns.
            // With no files and no usable text, control goes to the multiple-file branch with an
            // empty list.
            fileUris.isEmpty() && text != null && !text.isBlank() -> {
                this.shareText(text, title)
                return
            }
            fileUris.size == 1 -> {
                val mimeType =
                    if (mimeTypes.isNullOrEmpty()) "*/*" else mimeTypes.first()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = mimeType
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.first())
            }
            else -> {
                shareIntent.action = Intent.ACTION_SEND_MULTIPLE
                val mimeType: String
                if (mimeTypes.isNullOrEmpty()) {
                    mimeType = "*/*"
                } else if (mimeTypes.size == 1) {
                    mimeType = mimeTypes.first()
                } else {
                    var commonMimeType = mimeTypes.first()
                    for (i in 1..mimeTypes.lastIndex) {
                        if (commonMimeType != mimeTypes[i]) {
                            if (firstPathSegment(commonMimeType) ==
                                firstPathSegment(mimeTypes[i])
                            ) {
                                commonMimeType =
                                    "${firstPathSegment(mimeTypes[i])}/*"
                            } else {
                                commonMimeType = "*/*"
                                break
                            }
                        }
                    }
                    mimeType = commonMimeType
                }
                shareIntent.type = mimeType
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
            }
        }
        // Text and title are added to file shares too, as the text and subject extras.
        if (text != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        }
        if (title != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        }
        // The read grant travels with the intent; the loop below also grants read and write on
        // each URI to every package that resolves the chooser intent.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val context = this.primary as Context
        val build = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, SharePlusPendingIntent::class.java),
            ((this.fallback as Lazy<*>).value as Number).toInt() or PendingIntent.FLAG_UPDATE_CURRENT
        ).intentSender
        val chooserIntent = Intent.createChooser(shareIntent, null, build)
        // Resolution uses the activity's package manager when an activity is set, else the
        // context's; the grants follow the same choice.
        val resInfoList = ((this.secondary as FragmentActivity?) ?: context).packageManager
            .queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            for (fileUri in fileUris) {
                (this.secondary as FragmentActivity?)?.grantUriPermission(
                    packageName,
                    fileUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                ) ?: context.grantUriPermission(
                    packageName,
                    fileUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }
        // Starts through startIntent, so without an activity the result manager is told at once
        // that no result will follow.
        this.startIntent(chooserIntent)
    }

    /**
     * Gives the "share_plus" folder under the activity's cache directory when an activity is set,
     * else under the context's; the folder is not created here.
     */
    fun cacheDirectory(): File {
        var activity = (secondary as FragmentActivity?)
        return File(activity?.cacheDir ?: (primary as Context).cacheDir, "share_plus")
    }

    /**
     * For kind 6, lists the authority, package, query and each certificate set, with every byte
     * array encoded as Base64; any other kind uses the default Object text. Base64.DEFAULT adds
     * line breaks, so each quoted certificate ends with one.
     */
    override fun toString() : String {
        return when (kind) {
            6 -> {
                val sb = StringBuilder()
                sb.append("FontRequest {")
                sb.append("mProviderAuthority: $fallback")
                sb.append(", mProviderPackage: $primary")
                sb.append(", mQuery: $secondary")
                sb.append(", mCertificates:")
                for (i in (collection as List<List<ByteArray>>).indices) {
                    sb.append(" [")
                    val set = (collection as List<List<ByteArray>>)[i]
                    for (j in set.indices) {
                        sb.append(" \"")
                        sb.append(Base64.encodeToString(set[j], Base64.DEFAULT))
                        sb.append("\"")
                    }
                    sb.append(" ]")
                }
                sb.append("}")
                // Appended straight after the closing brace, with a fixed count of 0.
                sb.append("mCertificatesArray: 0")
                sb.toString()
            }
            else -> super.toString()
        }
    }

    /**
     * An empty, missing or marker value, or text that does not parse, gives an empty object; a
     * parse failure is also logged as a warning.
     */
    fun getReferringParams() : JSONObject {
        val storedParam = getPrefString("bnc_referringUrlQueryParameters")
        var referringParams: JSONObject = JSONObject()
        try {
            if (!TextUtils.isEmpty(storedParam) && "bnc_no_value" != storedParam) {
                referringParams = JSONObject(storedParam)
            }
        } catch (e: JSONException) {
            Logger.warning("Unable to get URL query parameters as string: $e")
        }
        return referringParams
    }

    /**
     * Prefers the stored randomized token; if it is empty or the marker, the identity id is
     * returned instead, which is itself the marker when absent.
     */
    fun getBundleToken() : String? {
        val randomizedBundleToken = getPrefString("bnc_randomized_bundle_token")
        return if (TextUtils.isEmpty(randomizedBundleToken) || randomizedBundleToken == "bnc_no_value") getPrefString("bnc_identity_id") else randomizedBundleToken
    }

    /**
     * Same fallback as getBundleToken, using the device fingerprint id when no randomized device
     * token is stored.
     */
    fun getDeviceToken() : String? {
        val randomizedDeviceToken = getPrefString("bnc_randomized_device_token")
        return if (TextUtils.isEmpty(randomizedDeviceToken) || randomizedDeviceToken == "bnc_no_value") getPrefString("bnc_device_fingerprint_id") else randomizedDeviceToken
    }

    /**
     * 1000 when no interval was stored.
     */
    fun getRetryInterval() : Int {
        return (this.primary as SharedPreferences).getInt("bnc_retry_interval", 1000)
    }

    /**
     * Level 1 when nothing is stored; otherwise the stored text goes to AttributionLevel.parse.
     */
    fun getAttributionLevel() : Int {
        val prefString = getPrefString("bnc_consumer_protection_attribution_level")
        return if (prefString == "bnc_no_value") 1 else AttributionLevel.parse(prefString!!)
    }

    /**
     * The theme getters share one order: the override in secondary is returned as is, then the
     * configuration value converted from dp to px, then the default converted the same way.
     * Without a configuration, dpToPx is given null, and a null result counts as missing. The
     * final !! requires a value for the default.
     */
    fun getLiveBorderWidth(): Int {
        val overrides = this.secondary as ThemeSettings
        val themeValue = overrides.featuredBorderWidth
        if (themeValue != null) {
            return themeValue
        }
        val config = this.primary as ConfigurationEntity?
        val configValue = AttributeUtils.dpToPx(if (config != null) config.itemLiveBorderWidth else null)
        if (configValue != null) {
            return configValue
        }
        return AttributeUtils.dpToPx((this.fallback as DefaultConfiguration).itemLiveBorderWidth)!!
    }

    /**
     * Same three-step order, for the image height.
     */
    fun getItemImageHeight(): Int {
        val overrides = this.secondary as ThemeSettings
        val themeValue = overrides.storyImageHeight
        if (themeValue != null) {
            return themeValue
        }
        val config = this.primary as ConfigurationEntity?
        val configValue = AttributeUtils.dpToPx(if (config != null) config.itemImgHeight else null)
        if (configValue != null) {
            return configValue
        }
        return AttributeUtils.dpToPx((this.fallback as DefaultConfiguration).storyImageHeight)!!
    }

    /**
     * The configuration colour is a string that must parse; a null or unparseable colour falls
     * through to the default, which is returned without conversion.
     */
    fun getErrorMessageColor(): Int {
        val overrides = this.secondary as ThemeSettings
        val themeValue = overrides.widgetTitleColor
        if (themeValue != null) {
            return themeValue
        }
        val config = this.primary as ConfigurationEntity?
        if (config != null) {
            val titleColor = config.titleColor
            if (titleColor != null) {
                val configValue = AttributeUtils.parseColor(titleColor)
                if (configValue != null) {
                    return configValue
                }
            }
        }
        return (this.fallback as DefaultConfiguration).widgetTitleColor
    }

    /**
     * Returns the theme font if set; otherwise the family of the first font entity whose property
     * is "item_font_family". If that first match has no family, null is returned without looking
     * at later matches.
     */
    fun defaultFont() : String? {
        val field = (this.secondary as ThemeSettings).storyTitleFont
        if (field == null) {
            val items = this.collection as List<FontEntity>?
            if (items != null) {
                val font = items.firstOrNull { it.configProperty == "item_font_family" }
                if (font != null) {
                    val value = font.family
                    if (value != null) {
                        return value
                    }
                }
            }
            return null
        }
        return field
    }

    /**
     * No theme step here: a configuration position of 0 counts as unset, and the default is used.
     */
    fun getStoryTitlePosition() : Int {
        val config = this.primary as ConfigurationEntity?
        if (config != null) {
            val storyTextPosition = config.storyTextPosition
            if (storyTextPosition != 0) {
                return storyTextPosition
            }
        }
        return (this.fallback as DefaultConfiguration).storyTextPosition
    }

    fun getTitleBorderWidth() : Int {
        val overrides = this.secondary as ThemeSettings
        val themeValue = overrides.widgetTitleBorderWidth
        if (themeValue != null) {
            return themeValue
        }
        val config = this.primary as ConfigurationEntity?
        val configValue = AttributeUtils.dpToPx(if (config != null) config.headerBorderSize else null)
        if (configValue != null) {
            return configValue
        }
        // There is no DefaultConfiguration step; the last fallback is dpToPx(0).
        return AttributeUtils.dpToPx(0)!!
    }

    fun getHorizontalSpacing() : Int {
        val overrides = this.secondary as ThemeSettings
        val themeValue = overrides.widgetHorizontalSpacing
        if (themeValue != null) {
            return themeValue
        }
        val config = this.primary as ConfigurationEntity?
        val configValue = AttributeUtils.dpToPx(if (config != null) config.horizontalSpacing else null)
        if (configValue != null) {
            return configValue
        }
        return AttributeUtils.dpToPx((this.fallback as DefaultConfiguration).widgetHorizontalSpacing)!!
    }

    /**
     * Same order, but the last step is dpToPx(0), not a default.
     */
    fun itemSpacing() : Int {
        val overrides = this.secondary as ThemeSettings
        val themeValue = overrides.posterSpacing
        if (themeValue != null) {
            return themeValue
        }
        val config = this.primary as ConfigurationEntity?
        val configValue = AttributeUtils.dpToPx(if (config != null) config.itemsGap else null)
        if (configValue != null) {
            return configValue
        }
        return AttributeUtils.dpToPx(0)!!
    }

    fun getOrientation() : Int {
        // The theme widget type maps to its ordinal plus one, so its first constant gives 1 and
        // its second 2; no theme type gives 0, which moves on to the widget entity's nonzero type
        // and then to the default.
        var orientation = (this.secondary as ThemeSettings).widgetType?.let { it.ordinal + 1 } ?: 0
        if (orientation == 0) {
            val screen = this.auxiliary as WidgetEntity?
            if (screen != null) {
                val screenOrientation = screen.type
                if (screenOrientation != 0) {
                    return screenOrientation
                }
            }
            orientation = (this.fallback as DefaultConfiguration).widgetType
        }
        return orientation
    }

    fun getItemBorderWidth() : Int {
        val overrides = this.secondary as ThemeSettings
        val themeValue = overrides.storyImageBorderSize
        if (themeValue != null) {
            return themeValue
        }
        val config = this.primary as ConfigurationEntity?
        val configValue = AttributeUtils.dpToPx(if (config != null) config.itemBorderWidth else null)
        if (configValue != null) {
            return configValue
        }
        return AttributeUtils.dpToPx((this.fallback as DefaultConfiguration).storyImageBorderSize)!!
    }

    /**
     * Theme flag first, then the configuration's flag; false when neither exists.
     */
    fun isTitleVisible() : Boolean {
        val themeValue = (this.secondary as ThemeSettings).widgetTitleVisible
        if (themeValue != null) {
            return themeValue
        }
        val config = this.primary as ConfigurationEntity?
        if (config != null) {
            return config.showTitle
        }
        return false
    }

    /**
     * Reads only the configuration, with no theme step; false when no configuration is set.
     */
    fun isMarkAsSeenEnabled() : Boolean {
        return ((this.primary as ConfigurationEntity?)?.itemMarkAsSeen) ?: false
    }

    fun isNewBadgeEnabled() : Boolean {
        val copyEnabled = (this.secondary as ThemeSettings).newBadgeVisible
        if (copyEnabled != null) {
            return copyEnabled
        }
        val config = this.primary as ConfigurationEntity?
        if (config != null) {
            return config.itemNewLabelShow
        }
        return false
    }

    fun getBorderWidth() : Int {
        val overrides = this.secondary as ThemeSettings
        val themeValue = overrides.widgetBorderWidth
        if (themeValue != null) {
            return themeValue
        }
        val config = this.primary as ConfigurationEntity?
        val configValue = AttributeUtils.dpToPx(if (config != null) config.borderWidth else null)
        if (configValue != null) {
            return configValue
        }
        return AttributeUtils.dpToPx((this.fallback as DefaultConfiguration).widgetBorderWidth)!!
    }

    /**
     * Configuration position first, with 0 meaning unset, then the default; no theme step.
     */
    fun getBadgePosition() : Int {
        val config = this.primary as ConfigurationEntity?
        if (config != null) {
            val itemLiveLabelPosition = config.itemLiveLabelPosition
            if (itemLiveLabelPosition != 0) {
                return itemLiveLabelPosition
            }
        }
        return (this.fallback as DefaultConfiguration).itemLiveLabelPosition
    }

    /**
     * No step converts from dp, and a present configuration wins even when its size is 0.
     */
    fun getLiveBadgeSize() : Int {
        val padding = (this.secondary as ThemeSettings).liveTitleSize
        if (padding != null) {
            return padding
        }
        val config = this.primary as ConfigurationEntity?
        if (config != null) {
            return config.itemLiveLabelSize
        }
        return (this.fallback as DefaultConfiguration).itemLiveLabelSize
    }

    /**
     * Theme size first, then the configuration's; the default is used when no configuration is
     * set.
     */
    fun getNewBadgeSize() : Int {
        var themeSize = (this.secondary as ThemeSettings).featuredTitleSize
        var size: Int
        if (themeSize != null) {
            size = themeSize
        } else {
            var config = this.primary as ConfigurationEntity?
            size = config?.itemNewLabelSize ?: (this.fallback as DefaultConfiguration).itemNewLabelSize
        }
        return size
    }

    /**
     * Ends with dpToPx(0) when neither theme nor configuration gives a width.
     */
    fun getSeenBorderWidth(): Int {
        val overrides = this.secondary as ThemeSettings
        val themeValue = overrides.seenBorderWidth
        if (themeValue != null) {
            return themeValue
        }
        val config = this.primary as ConfigurationEntity?
        val configValue = AttributeUtils.dpToPx(if (config != null) config.itemSeenBorderWidth else null)
        if (configValue != null) {
            return configValue
        }
        return AttributeUtils.dpToPx(0)!!
    }

    fun getVerticalSpacing() : Int {
        val overrides = this.secondary as ThemeSettings
        val themeValue = overrides.widgetVerticalSpacing
        if (themeValue != null) {
            return themeValue
        }
        val config = this.primary as ConfigurationEntity?
        val configValue = AttributeUtils.dpToPx(if (config != null) config.verticalSpacing else null)
        if (configValue != null) {
            return configValue
        }
        return AttributeUtils.dpToPx((this.fallback as DefaultConfiguration).widgetVerticalSpacing)!!
    }

    /**
     * Same order as the spacing getters, ending with dpToPx(0).
     */
    fun getItemBorderGap() : Int {
        val overrides = this.secondary as ThemeSettings
        val themeValue = overrides.itemBorderPadding
        if (themeValue != null) {
            return themeValue
        }
        val config = this.primary as ConfigurationEntity?
        val configValue = AttributeUtils.dpToPx(if (config != null) config.itemBorderPadding else null)
        if (configValue != null) {
            return configValue
        }
        return AttributeUtils.dpToPx(0)!!
    }

    /**
     * GRID only when getOrientation returns 2; every other value maps to CAROUSEL.
     */
    fun getWidgetType(): StoriesWidgetType =
        if (getOrientation() == 2) StoriesWidgetType.GRID else StoriesWidgetType.CAROUSEL

    /**
     * Theme title size, then the configuration font size, then the default story text size, with
     * no dp conversion.
     */
    fun nameTextSize(): Int =
        themeSettings.storyTitleSize ?: configuration?.itemFontSize ?: defaults.storyTextSize
}
