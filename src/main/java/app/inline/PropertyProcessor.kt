/*
 * start() picks one of four paths from the property details: a control-group scroll watch, a timed
 * campaign run on campaignScope, a default-content load on defaultContentScope, or
 * handleNoCampaign. A campaign reaches the screen through renderContent, which stores campaignData
 * and the RenderEngine that processCampaign returns. renderRendered and markRendered need those
 * two values, so they only act after renderContent. onCompleted releases the engine on the main
 * thread. Every status goes through reportStatus, and failures reach CallbackDispatcher.onError.
 */
package app.inline

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import callback.ErrorCallback
import com.webengage.sdk.android.Logger
import com.webengage.sdk.android.WebEngage
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import model.CampaignData
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

/**
 * One run for one placeholder: fetches and renders the campaign the core SDK chose for it (weProperty's
 * propertyDetails: "id", "variationId", "params", "content", "isControlGroup"), or its default content.
 */
internal class PropertyProcessor(
    activity: Activity,
    override val targetViewIdentifier: String,
    val container: ViewGroup?,
    val weProperty: WEProperty
) : AnalyticsTracker {
    /**
     * Kept weak, so a processor that outlives its screen does not keep the Activity alive;
     * processCampaign stops once the Activity has been collected.
     */
    val activityRef = WeakReference(activity)
    /**
     * Read once at construction from the core SDK's configuration.
     */
    val baseUrl: String = WebEngage.get().getWebEngageConfig().personalizationBaseUrl
    val propertyDetails: Map<String, Any?> = weProperty.propertyDetails
    val systemData: Map<String, Any?> = weProperty.systemData
    var variationId = ""
    /**
     * Falls back to the placeholder id when the details carry no "id"; a numeric id becomes its
     * string form, e.g. 42 gives "42".
     */
    var campaignId = weProperty.propertyDetails["id"]?.toString() ?: targetViewIdentifier
    var campaignData: CampaignData? = null
    override var visible = false
    /**
     * Set by markRendered and never reset, so one processor notifies "shown" at most once.
     */
    var shown = false
    /**
     * Looked up in PropertyRegistry on every read, so a callback registered after construction is
     * still seen.
     */
    val placeholderCallback: ErrorCallback?
        get() = PropertyRegistry.getCallback(targetViewIdentifier)

    // A failed run is reported through CompletionCallback; the handler keeps the failure inside the scope.
    private val failureHandler = CoroutineExceptionHandler { _, e -> Logger.d("WebEngage-Inline", "PropertyProcessor -> $targetViewIdentifier: $e") }
    /**
     * With a SupervisorJob, one failed child leaves the scope usable, so onCompleted can still
     * launch release() on it.
     */
    val campaignScope = CoroutineScope(SupervisorJob() + Dispatchers.Main + failureHandler)
    /**
     * A plain Job on IO with no handler, so a failing child cancels the whole scope and its
     * siblings.
     */
    val coroutines = CoroutineScope(Job() + Dispatchers.IO)
    val defaultContentScope = CoroutineScope(SupervisorJob() + Dispatchers.Main + failureHandler)
    var renderEngine: RenderEngine? = null

    fun start() {
        // Pins the id for this run, because campaignId is a var that the launched work would
        // otherwise read later.
        val cid = campaignId
        when {
            // Checked first, and only a Boolean true counts. A control-group property without a
            // container falls through to the variationId and content checks.
            propertyDetails["isControlGroup"] == true && container != null -> {
                // Control group: nothing is shown; the impression is tracked once the placeholder is on screen.
                val listener = Ref.ObjectRef<ViewTreeObserver.OnScrollChangedListener>()
                // ObjectRef gives the listener a handle to its own instance; the handle is filled
                // right after construction.
                listener.element = ScrollVisibilityListener(this, container, listener)
                container.viewTreeObserver.addOnScrollChangedListener(listener.element)
                // Posted so that one check runs without waiting for a scroll, which covers a
                // placeholder that is already on screen.
                container.post { listener.element.onScrollChanged() }
            }
            // Any non-null variationId chooses the timed campaign run, even when content is also
            // present.
            propertyDetails["variationId"] != null -> {
                val job = campaignScope.launch { delayedCampaign(CAMPAIGN_TIMEOUT, this@PropertyProcessor, cid) }
                job.invokeOnCompletion(CompletionCallback(job, this, cid))
            }
            // Reached only when there is no variationId.
            propertyDetails["content"] != null -> {
                val job = defaultContentScope.launch { ContentLoader(this@PropertyProcessor, cid).load() }
                job.invokeOnCompletion(CompletionCallback(cid, job, this))
            }
            else -> handleNoCampaign(this)
        }
    }

    /** Waits for the rendered campaign to come on screen (LayoutListener, then ScrollListener). */
    fun renderRendered(cid: String) {
        // No engine, or an engine without a view, leaves nothing to watch.
        val view = renderEngine?.getView() ?: return
        val listener = LayoutListener(this, view, cid, 0)
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // The render's last layout pass may be over already, so the check also runs once now.
        listener.onGlobalLayout()
    }

    /** Tracks the impression and tells "shown" once a run, however many listeners report the campaign on screen. */
    fun markRendered(cid: String, rendered: Boolean) {
        // Nothing is marked until renderContent has stored data, and the flag stays false, so a
        // later call can still succeed.
        val data = campaignData ?: return
        if (shown) return
        shown = true
        Logger.d("WebEngage-Inline", "PropertyProcessor -> campaign $cid shown in $targetViewIdentifier")
        // The impression is tracked only when rendered is true and auto-tracking is on; the shown
        // notification goes out either way.
        if (rendered && weProperty.isAutoTrackImpression) data.trackImpression(emptyMap())
        CampaignShownNotifier(data).notifyShown()
    }

    fun onCompleted(cid: String) {
        Logger.d("WebEngage-Inline", "PropertyProcessor -> run of $cid for $targetViewIdentifier ended")
        // Release runs on the main-thread scope; a null engine makes this a no-op.
        campaignScope.launch { renderEngine?.release() }
    }

    fun showDefaultContent(cid: String) {
        reportStatus("DEFAULT_CONTENT_DISPLAYED $cid", false)
    }

    suspend fun renderContent(id: String, campaignData: CampaignData?, scope: CoroutineScope) {
        // Stored before rendering, so markRendered has the data even when processCampaign returns
        // null.
        this.campaignData = campaignData
        renderEngine = processCampaign(this, id, campaignData, scope)
    }

    fun finish(msg: String?, failed: Boolean) {
        // A null message becomes "CAMPAIGN_FAILED".
        reportStatus(msg ?: "CAMPAIGN_FAILED", failed)
    }

    /** Logs the run's status; a failed run ends with onError on the placeholder's callback. */
    fun reportStatus(status: String, failed: Boolean) {
        Logger.d("WebEngage-Inline", "PropertyProcessor -> $targetViewIdentifier: $status")
        if (failed) CallbackDispatcher.onError(Exception(status), status, targetViewIdentifier)
    }

    companion object {
        /**
         * The limit handed to delayedCampaign for each campaign run.
         */
        const val CAMPAIGN_TIMEOUT = 5000L

        /** Renders [data] into the placeholder on the main thread and tells the placeholder's callback. */
        suspend fun processCampaign(processor: PropertyProcessor, campaignId: String?, data: CampaignData?, scope: CoroutineScope): RenderEngine? {
            val container = processor.container
            // A collected Activity, a missing container or no data ends the render before any
            // callback is told.
            if (data == null || container == null || processor.activityRef.get() == null) return null
            data.activityRef = processor.activityRef
            // Reported before the view is built, so onDataReceived fires even when the parent
            // check below fails.
            CallbackDispatcher.onDataReceived(data)
            val engine = InlineCampaignView(campaignId ?: processor.targetViewIdentifier, processor.activityRef, container, data.config, scope)
            engine.targetViewIdentifier = processor.targetViewIdentifier
            engine.check()
            // check() must have attached the engine's view directly to the container; otherwise
            // onRendered is never sent and null is returned.
            if (engine.getView()?.parent != container) return null
            // Recorded by placeholder id only after a successful render, replacing any earlier
            // campaign's data for that id.
            CallbackDispatcher.dataByView[processor.targetViewIdentifier] = data
            // A new attach listener is added on every successful render of this container.
            container.addOnAttachStateChangeListener(AttachStateListener(processor.targetViewIdentifier, 0))
            CallbackDispatcher.onRendered(data)
            return engine
        }
    }
}
