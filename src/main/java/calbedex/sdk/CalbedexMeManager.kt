/*
 * Holds the SDK-wide state for one account: it stores the api key and account id in private
 * preferences, reuses or builds the shared database, and exposes a lazily resolved image folder, a
 * region-based backend host and listener slots. ControlsCallbackProxy forwards playback calls to
 * sessionCallback through the companion's instance, so instance must be set before any proxy call.
 * templatesRepository must be assigned before syncConfiguration runs.
 */
package calbedex.sdk

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import app.slider.PlaybackControls
import app.util.CodeNames
import app.database.DatabaseBuilder
import app.inline.DeferredValue
import app.repository.TemplatesRepository
import app.slider.EvaluateCallback
import app.slider.SliderFragment
import app.story.StoryListener
import app.viewer.StoryViewerListener
import com.calbedex.android_sdk.db.StorifymeDatabase
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File
import java.util.Objects

class CalbedexMeManager(
    context: Context,
    apiKey: String,
    accountId: String,
    val regionType: Int
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and the empty handler drops
     * uncaught exceptions from launched coroutines.
     */
    val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, _ -> })
    lateinit var templatesRepository: TemplatesRepository

    val prefs: SharedPreferences = context.getSharedPreferences(
        "storifyme-settings", Context.MODE_PRIVATE
    )

    internal val defaultColor = Color.parseColor("#000000")

    internal val resources: Resources = context.resources

    /**
     * Computed on the first read only; imageCacheDir casts the result, which throws if it is not a
     * File.
     */
    internal val lazyImageCacheDir: Lazy<Any?> = lazy(DeferredValue(context, 3))

    /**
     * Folder of the downloaded story images (BitmapCache and StoryItem).
     */
    val imageCacheDir: File
        get() = lazyImageCacheDir.value as File

    internal val database: StorifymeDatabase

    /**
     * Runs before the preferences init block, because init blocks run in source order. An existing
     * instance is reused; otherwise one is built with migration not required and destructive
     * migration allowed on downgrade.
     */
    init {
        // Reuses the shared database instance or builds it once
        val db = StorifymeDatabase.instance ?: synchronized(StorifymeDatabase) {
            val builder = DatabaseBuilder(context.applicationContext, 1)
            builder.requireMigration = false
            builder.allowDestructiveMigrationOnDowngrade = true
            builder.build()
        }
        StorifymeDatabase.instance = db
        Objects.toString(StorifymeDatabase.instance)
        database = db
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * the accountId getter sees the new value right away.
     */
    init {
        prefs.edit()
            .putString("api_key", apiKey)
            .putString("accountId", accountId)
            .apply()
    }

    var notificationController: StoryListener? = null

    /**
     * Reads back the value stored in init; a missing key yields an empty string.
     */
    val accountId: String
        get() = prefs.getString("accountId", null) ?: ""

    lateinit var playbackController: ControlsCallbackProxy

    var storyViewerListener: StoryViewerListener? = null

    internal var sessionCallback: PlaybackControls? = null

    /**
     * backendBaseUrl wins whenever it is set; otherwise the region name picks the host, and any
     * name other than US or DEV resolves to the same host as EU.
     */
    val baseUrl: String
        get() = backendBaseUrl ?: when (CodeNames.regionName(regionType)) {
            "US" -> "https://us.storifyme.xyz/"
            "DEV" -> "https://dev.storifyme.xyz/"
            "EU" -> "https://storifyme.xyz/"
            else -> "https://storifyme.xyz/"
        }

    /**
     * Runs the script only on the page at the current position; does nothing while
     * storyViewerListener is null.
     */
    fun showNotification(title: String, message: String?, duration: Double) {
        // Copied into a local so the null check still holds if the property changes meanwhile.
        val listener = storyViewerListener
        if (listener != null) {
            // Throws ClassCastException if the listener's target is not a SliderFragment.
            val fragment = listener.target as SliderFragment
            for (page in fragment.pageViews) {
                val current = fragment.currentIndex.get()
                if (page.currentIndex == current) {
                    val scriptBase: String =
                        "window.storifyme.helpers.showNotification('{title}', '{message}', {duration})"

                    // Placeholders are filled one after another; e.g. the title It's becomes
                    // It\'s, and a duration of 3.0 is written as 3.0.
                    val scriptWithTitle: String = scriptBase.replace("{title}", escapeJs(title))
                    val scriptWithMessage: String =
                        scriptWithTitle.replace("{message}", escapeJs(message ?: ""))
                    val finalScript: String =
                        scriptWithMessage.replace("{duration}", duration.toString())

                    page.webView.evaluateJavascript(finalScript, EvaluateCallback(1))
                }
            }
        }
    }

    /**
     * Fetches and stores the base story template.
     */
    suspend fun syncConfiguration() = TemplatesLoader(this).load()

    // Escapes text placed inside a single-quoted JavaScript string literal
    private fun escapeJs(value: String): String =
        value.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")

    companion object {
        lateinit var instance: CalbedexMeManager

        val isSdkInitialized: Boolean
            get() = ::instance.isInitialized

        /**
         * Points every backend call at this host instead of the region host (e.g. a local stand-in).
         */
        @Volatile
        var backendBaseUrl: String? = null

        /**
         * Points the exception telemetry at this host instead of the region "events" host.
         */
        @Volatile
        var telemetryBaseUrl: String? = null
    }
}
