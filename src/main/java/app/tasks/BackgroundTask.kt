/*
 * Bundles many unrelated background jobs behind one Runnable. A constructor stores an integer kind
 * and up to three untyped slots, and run switches on kind, casting each slot to the type that job
 * needs. Four jobs live in private helpers: a report delay, a lifecycle replay, a notification
 * acknowledgement and a story deeplink. The other branches cover channel method calls, posting a
 * result to a Handler, upload queue bookkeeping, events and user properties, app instance id
 * lookups, job completion, an inset animation start, JSON config loading and a locked counter
 * update. No state is kept between runs except what sits in the slots, so each task must be built
 * with the slot layout its kind expects before run is called.
 */
package app.tasks

import lifecycle.DeferredLifecycle

import views.StoryViewHolder

import measurement.AppMetadata
import measurement.Backoff
import measurement.BatchUploadResult
import measurement.ConditionalUserProperty
import measurement.ConsentType
import measurement.Event
import measurement.EventNames
import measurement.FeatureFlags
import measurement.JobServiceCallback
import measurement.Logger
import measurement.MeasurementBinder
import measurement.MeasurementHost
import measurement.MeasurementManager
import measurement.MeasurementUtils
import measurement.QueuedBatch
import measurement.ServiceClient
import measurement.UserProperty

import insets.InsetsAnimation
import insets.InsetsAnimationHelper

import android.animation.ValueAnimator
import android.app.job.JobParameters
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.google.android.gms.common.api.internal.LifecycleCallback
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.measurement.zzad
import com.google.android.gms.internal.measurement.zzb
import com.google.android.gms.internal.measurement.zzc
import com.google.android.gms.internal.measurement.zzdq
import com.google.android.gms.internal.measurement.zzfz
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONException
import org.json.JSONObject

import app.stories.StoriesPlatformView
import app.stories2.StateChangeHandler

import app.story.OpenOptionResult
import app.story.StorifymePlugin

import app.callbacks.LinkPresentationCallback

import common.AppContainer

import storage.CursorUtil

import messaging.ExecutorHolder
import messaging.MessageIntent
import messaging.MessengerClient
import messaging.MessengerRequest

import jobs.ServiceHolder
import groups.VersionedGroup
import zones.ZoneTask
import sync.LockedCounter
import sync.PendingEntry
import responses.Responder
import handlers.HandlerTask
import async.CallableTask
import async.FutureTask
import listeners.LatchListener
import sending.Reporter
import reports.ReportItem

/** Runs one of several jobs chosen by [kind]; [first], [second] and [third] hold that job's arguments. */
class BackgroundTask(@JvmField val kind: Int) : Runnable {
    /**
     * First argument slot. Its type depends on kind: for example a channel method name in kind 0,
     * a CallableTask in kind 1 and a file path in kind 12. A slot holding the wrong type makes run
     * fail with a ClassCastException when that branch casts it.
     */
    @JvmField
    var first: Any? = null

    /**
     * Second argument slot. Most measurement branches expect an AppMetadata request here, but
     * kinds 5 and 10 expect an Event and a Logger instead.
     */
    @JvmField
    var second: Any? = null

    /**
     * Third argument slot. In most measurement branches it holds the MeasurementBinder or
     * ServiceClient that performs the work.
     */
    @JvmField
    var third: Any? = null

    /**
     * The slots are filled in the order the parameters are given. The Boolean parameter is not
     * stored.
     */
    constructor(kind: Int, first: Any?, second: Any?, third: Any?, flag: Boolean) : this(kind) {
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Takes third before second and first, and types first as String. Kind 5 reads first as a
     * String in this way.
     */
    constructor(kind: Int, third: Any?, second: Any?, first: String?) : this(kind) {
        this.second = second
        this.first = first
        this.third = third
    }

    /**
     * Same three slots, but kind comes last, so callers must keep this order apart from the other
     * constructors.
     */
    constructor(third: Any?, first: Any?, second: Any?, kind: Int) : this(kind) {
        this.third = third
        this.first = first
        this.second = second
    }

    /**
     * Fixes kind to 11, the branch that reads first as a View, second as AnimationBounds and third
     * as a ValueAnimator. The animation argument is not stored.
     */
    constructor(view: View?, animation: InsetsAnimation?, bounds: AnimationBounds?, animator: ValueAnimator?) : this(11) {
        first = view
        second = bounds
        third = animator
    }

    /**
     * Hands the report to the reporter, resets its attempt counter to zero, then blocks the
     * current thread for a backoff delay that is capped at one hour.
     */
    private fun waitBeforeReport() {
        val reporter = third as Reporter
        val report = first as ReportItem
        reporter.send(report, second as TaskCompletionSource<*>)
        (reporter.state.attempts as AtomicInteger).set(0)
        // Milliseconds per allowed report. For example, a ratePerMinute of 10 gives 6000 ms.
        val perMinute = 60000.0 / reporter.ratePerMinute
        val exponent = reporter.backoffExponent()
        // Grows exponentially and is capped at 3.6E06 ms. With base 2, exponent 3 and 6000 ms per
        // report, the delay is 8 × 6000 = 48000 ms, which is logged as "48.00 s". An exponent that
        // pushes the product past 3,600,000 ms is clamped to that value.
        val delay = Math.min(3.6E06, Math.pow(reporter.base, exponent) * perMinute)
        val message =
            "Delay for: " + String.format(Locale.US, "%.2f", delay / 1000.0) + " s for report: " + report.sessionId
        // Level 3 is Log.DEBUG, so the message is only built into a log entry when debug logging
        // is enabled for this tag.
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", message, null)
        }
        // An interrupt ends the sleep early, and the method then returns normally.
        try {
            Thread.sleep(delay.toLong())
        } catch (e: InterruptedException) {
        }
    }

    /**
     * Replays lifecycle callbacks on the delegate up to the stage recorded in lifecycle.state. The
     * checks are cumulative, so state 3 calls onCreate, onStart and onResume in that order, and
     * state 5 calls all five.
     */
    private fun dispatchLifecycle() {
        val lifecycle = third as DeferredLifecycle
        val state = lifecycle.state
        val delegate = second as LifecycleCallback
        if (state > 0) {
            // The saved state may be null. In that case onCreate receives null rather than the
            // nested bundle stored under the key held in first.
            val saved = lifecycle.savedState as Bundle?
            delegate.onCreate(saved?.getBundle(first as String))
        }
        // These checks re-read lifecycle.state rather than the local copy taken above, so a state
        // change made by an earlier callback affects which later callbacks run.
        if (lifecycle.state >= 2) {
            delegate.onStart()
        }
        if (lifecycle.state >= 3) {
            delegate.onResume()
        }
        if (lifecycle.state >= 4) {
            delegate.onStop()
        }
        if (lifecycle.state >= 5) {
            delegate.onDestroy()
        }
    }

    /**
     * Acknowledges an incoming message by sending its id through the messenger client. When it
     * finishes, it attaches the latch from third to the resulting task.
     */
    private fun processNotificationIntent() {
        val message = second as MessageIntent
        val intent = message.intent
        val messageId = intent.getStringExtra("google.message_id")
        // The id is read from "google.message_id" and falls back to "message_id". If neither is
        // set, or the value is empty, no request is sent.
        val empty = TextUtils.isEmpty(messageId ?: intent.getStringExtra("message_id"))
        var productId: Int? = null
        val task: Task<*>
        if (empty) {
            // An already completed null task still goes through the listener below, so the latch
            // path is the same with or without a message id.
            task = Tasks.forResult<Any?>(null)
        } else {
            val bundle = Bundle()
            val idIntent = message.intent
            val idExtra = idIntent.getStringExtra("google.message_id")
            bundle.putString("google.message_id", idExtra ?: idIntent.getStringExtra("message_id"))
            val productIntent = message.intent
            if (productIntent.hasExtra("google.product_id")) {
                // The product id is copied only if the extra is actually present, because reading
                // an absent int extra would silently give the default 0.
                productId = productIntent.getIntExtra("google.product_id", 0)
            }
            if (productId != null) {
                bundle.putInt("google.product_id", productId)
            }
            bundle.putBoolean("supports_message_handled", true)
            val client = MessengerClient.getInstance(first as Context)
            // The counter is incremented while holding the client's lock, so concurrent callers
            // each get a distinct request id.
            val requestId = synchronized(client) { client.nextRequestId++ }
            task = client.send(MessengerRequest(requestId, 2, bundle, 0))
        }
        val latch = third as CountDownLatch
        // The latch is passed to LatchListener, which runs on the direct executor when the task
        // completes, whether the task succeeded or failed.
        task.addOnCompleteListener(ExecutorHolder.direct, LatchListener(latch))
    }

    /**
     * Forwards the deeplink arguments in second to the plugin's channel. Results go to an
     * OpenOptionResult built with the handler from third and the value 1, where kind 17 uses 0.
     */
    private fun sendStoryDeeplink() {
        val channel = (first as StorifymePlugin).channel
        val result = OpenOptionResult(third as StateChangeHandler, 1)
        channel.invokeMethod("onStoryDeeplinkTriggered", second as Map<*, *>, result)
    }

    override fun run() {
        when (kind) {
            0 -> {
                // If the view has no channel, the call is dropped without any error.
                val channel = (third as StoriesPlatformView).channel
                if (channel != null) {
                    val arguments = second as HashMap<*, *>
                    channel.invokeMethod(first as String, arguments, null)
                }
            }
            1 -> {
                var result: Any? = null
                try {
                    result = (first as CallableTask).call()
                } catch (e: Exception) {
                    // a failed call is delivered as a null result
                }
                // The handler runs the follow-up task on its own thread, carrying the FutureTask
                // and the result, which may be null.
                val task = HandlerTask(10, second as FutureTask, result)
                (third as Handler).post(task)
            }
            // Applies the outcome of a client-side batch upload to the upload_queue row named by
            // the BatchUploadResult in third. Nothing happens unless the sgtmClientUpload flag is
            // enabled.
            2 -> {
                val binder = first as MeasurementBinder
                binder.manager.ensureStarted()
                val packageName = (second as AppMetadata).packageName
                Preconditions.checkNotEmpty(packageName)
                val manager = binder.manager
                val flag = FeatureFlags.sgtmClientUpload
                if (manager.config().isEnabled(null, flag)) {
                    manager.worker().checkOnWorkerThread()
                    manager.checkStarted()
                    val database = manager.database
                    MeasurementManager.requireInitialized(database)
                    val item = third as BatchUploadResult
                    val rowId = item.rowId
                    var batch: QueuedBatch? = null
                    // The flag is checked again through the database host's config. When it is off
                    // there, batch stays null and only the "doesn't exist" warning is logged.
                    if ((database.host as MeasurementHost).config.isEnabled(null, flag)) {
                        database.checkOnWorkerThread()
                        database.checkInitialized()
                        var cursor: Cursor? = null
                        try {
                            // Fetches at most one row whose rowId matches, reading the columns in
                            // the order the getters below use by index.
                            cursor =
                                database.writableDatabase().query(
                                    "upload_queue",
                                    arrayOf(
                                        "rowId", "app_id", "measurement_batch",
                                        "upload_uri", "upload_headers", "upload_type",
                                        "retry_count", "creation_timestamp",
                                        "associated_row_id", "last_upload_timestamp"
                                    ),
                                    "rowId=?",
                                    arrayOf(rowId.toString()),
                                    null, null, null, "1"
                                )
                            if (cursor.moveToFirst()) {
                                val appId = cursor.getString(1)
                                Preconditions.checkNotEmpty(appId)
                                val measurementBatch = cursor.getBlob(2)
                                val uploadUri = cursor.getString(3)
                                val uploadHeaders = cursor.getString(4)
                                val uploadType = cursor.getInt(5)
                                val retryCount = cursor.getInt(6)
                                // Column 7, creation_timestamp, is read but not passed to
                                // createBatch.
                                cursor.getLong(7)
                                val associatedRowId = cursor.getLong(8)
                                val lastUploadTimestamp = cursor.getLong(9)
                                batch = database.createBatch(
                                    appId,
                                    rowId,
                                    measurementBatch,
                                    uploadUri,
                                    uploadHeaders,
                                    uploadType,
                                    retryCount,
                                    associatedRowId,
                                    lastUploadTimestamp
                                )
                            }
                        } catch (e: SQLiteException) {
                            database.logger().error.log(
                                "Error to querying MeasurementBatch from upload_queue. rowId", rowId, e
                            )
                            // A failed query is treated the same as a missing row.
                            batch = null
                        } finally {
                            cursor?.close()
                        }
                    }
                    val queuedRowId = item.rowId
                    if (batch == null) {
                        manager.logger().warn.log(
                            "[sgtm] Queued batch doesn't exist. appId, rowId", packageName, queuedRowId
                        )
                    } else {
                        val backoffs = manager.backoffByDestination
                        val destination = batch.destination
                        val status = item.status
                        // Status 1 counts as a successful upload. Any other status increments the
                        // retry count, and status 3 also puts the destination into backoff.
                        if (status == 1) {
                            // Success ends any backoff that was recorded for this batch's
                            // destination.
                            if (backoffs.containsKey(destination)) {
                                backoffs.remove(destination)
                            }
                            val queue = manager.database
                            MeasurementManager.requireInitialized(queue)
                            queue.deleteQueuedBatch(queuedRowId)
                            manager.logger().verbose.log(
                                "[sgtm] queued batch deleted after successful client upload. appId, rowId",
                                packageName, queuedRowId
                            )
                            val signalRowId = item.signalRowId
                            // A positive signalRowId names a second queued row tied to this batch.
                            // Zero or a negative value skips the update.
                            if (signalRowId > 0L) {
                                val signalQueue = manager.database
                                MeasurementManager.requireInitialized(signalQueue)
                                val host = signalQueue.host as MeasurementHost
                                if (host.config.isEnabled(null, FeatureFlags.sgtmClientUpload)) {
                                    signalQueue.checkOnWorkerThread()
                                    signalQueue.checkInitialized()
                                    val cv = ContentValues()
                                    // The WHERE clause only matches a row for this app whose
                                    // upload_type is still 4. Its type is changed to 1 and its
                                    // creation_timestamp is reset to now.
                                    cv.put("upload_type", 1)
                                    cv.put("creation_timestamp", System.currentTimeMillis())
                                    try {
                                        val rows =
                                            signalQueue.writableDatabase().update(
                                                "upload_queue",
                                                cv,
                                                "rowid=? AND app_id=? AND upload_type=?",
                                                arrayOf(signalRowId.toString(), packageName, "4")
                                            )
                                        // Zero matches, for example when the row was already
                                        // switched or removed, only logs a warning.
                                        if (rows != 1) {
                                            signalQueue.logger().warn.log(
                                                "Google Signal pending batch not updated. appId, rowId",
                                                packageName, signalRowId
                                            )
                                        }
                                    } catch (e: SQLiteException) {
                                        signalQueue.logger().error.log(
                                            "Failed to update google Signal pending batch. appid, rowId",
                                            packageName, signalRowId, e
                                        )
                                        // The rethrown exception leaves run, so uploadPending is
                                        // not reached.
                                        throw e
                                    }
                                }
                                // This is logged even when the flag check above skipped the
                                // update.
                                manager.logger().verbose.log(
                                    "[sgtm] queued Google Signal batch updated. appId, signalRowId",
                                    packageName, signalRowId
                                )
                                // Runs after the signal row has been switched, so the
                                // pending-upload step can see it.
                                manager.uploadPending(packageName)
                            }
                        } else {
                            if (status == 3) {
                                // The first failure creates a Backoff for this destination. Later
                                // failures increment its attempts and recompute nextRetryAt.
                                var backoff = backoffs[destination] as Backoff?
                                if (backoff == null) {
                                    backoff = Backoff(manager)
                                    backoffs[destination] = backoff
                                } else {
                                    backoff.attempts++
                                    backoff.nextRetryAt = backoff.computeNextRetry()
                                }
                                val nextRetryAt = backoff.nextRetryAt
                                // Integer division truncates. For example, a retry 30500 ms in the
                                // future is logged as 30 seconds, and a past retry time gives a
                                // negative value.
                                val delaySeconds = (nextRetryAt - System.currentTimeMillis()) / 1000L
                                manager.logger().verbose.log(
                                    "[sgtm] Putting sGTM server in backoff mode. appId, destination, nextRetryInSeconds",
                                    packageName, destination, delaySeconds
                                )
                            }
                            val queue = manager.database
                            MeasurementManager.requireInitialized(queue)
                            // Every non-success status takes this step, including status 3 after
                            // its backoff update.
                            queue.incrementRetryCount(queuedRowId)
                            manager.logger().verbose.log(
                                "[sgtm] increased batch retry count after failed client upload. appId, rowId",
                                packageName, queuedRowId
                            )
                        }
                    }
                }
            }
            3 -> {
                val binder = third as MeasurementBinder
                binder.manager.ensureStarted()
                val property = first as ConditionalUserProperty
                val value = property.property.value()
                val request = second as AppMetadata
                // A conditional property with a null value is cleared rather than set.
                if (value == null) {
                    binder.manager.clearConditionalProperty(property, request)
                } else {
                    binder.manager.setConditionalProperty(property, request)
                }
            }
            // Hands the event in first to binder.handleEvent. When the app has a config entry and
            // a loaded instance, the event is passed through that instance first, and edited or
            // extra events may be handled along with or in place of the original. Each path below
            // handles either the original or the edited event once.
            4 -> {
                val binder = third as MeasurementBinder
                var event = first as Event
                val isCmpEvent = "_cmp" == event.name
                val manager = binder.manager
                // A "_cmp" event whose "_cis" parameter is "referrer broadcast" or "referrer API"
                // is renamed to "_cmpx". Its params, origin and timestamp are kept.
                if (isCmpEvent) {
                    val params = event.params
                    if (params != null) {
                        val bundle = params.bundle
                        if (bundle.size() != 0) {
                            val campaignSource = bundle.getString("_cis")
                            if ("referrer broadcast" == campaignSource || "referrer API" == campaignSource) {
                                manager.logger().debug.log("Event has been filtered ", event.toString())
                                event = Event("_cmpx", event.params, event.origin, event.timestamp)
                            }
                        }
                    }
                }
                val eventName = event.name
                val configStore = manager.configStore
                val utils = manager.utils
                MeasurementManager.requireInitialized(configStore)
                val request = second as AppMetadata
                val packageName = request.packageName
                // An empty package name skips the lookup and falls through to plain handling at
                // the end.
                if (!TextUtils.isEmpty(packageName)) {
                    var ees: zzb? = null
                    // A missing entry, or one whose zza() is 0, also falls through to plain
                    // handling.
                    val eesConfig = configStore.eesConfigs.getOrDefault(packageName, null) as zzfz.zzd?
                    if (eesConfig != null && eesConfig.zza() != 0) {
                        val configPackage = request.packageName
                        manager.logger().verbose.log("EES config found for", configPackage)
                        val store = manager.configStore
                        MeasurementManager.requireInitialized(store)
                        if (!TextUtils.isEmpty(configPackage)) {
                            ees = store.eesInstances.get(configPackage) as zzb?
                        }
                        // A config with no loaded instance sends the event through unchanged.
                        if (ees == null) {
                            manager.logger().verbose.log("EES not loaded for", configPackage)
                            binder.handleEvent(event, request)
                            return
                        }
                        val applied =
                            try {
                                MeasurementManager.requireInitialized(utils)
                                // The parameters are converted to a map. The event name is
                                // translated with EventNames.translate, and the original name is
                                // used when translation returns null.
                                val map = MeasurementUtils.toMap(event.params.toBundle(), true)
                                val translated =
                                    EventNames.translate(eventName, EventNames.internalNames, EventNames.publicNames)
                                val name = translated ?: eventName
                                ees.zza(zzad(name, event.timestamp, map))
                            } catch (e: zzc) {
                                manager.logger().error.log("EES error. appId, eventName", request.appId, eventName)
                                // A zzc exception counts as not applied, so the untouched event is
                                // still handled below.
                                false
                            }
                        if (!applied) {
                            manager.logger().verbose.log("EES was not applied to event", eventName)
                            binder.handleEvent(event, request)
                            return
                        }
                        // When zzc() is true, the event rebuilt from ees.zza().zzb() is handled
                        // instead of the original.
                        if (ees.zzc()) {
                            manager.logger().verbose.log("EES edited event", eventName)
                            MeasurementManager.requireInitialized(utils)
                            binder.handleEvent(MeasurementUtils.toEvent(ees.zza().zzb()), request)
                        } else {
                            binder.handleEvent(event, request)
                        }
                        // When zzb() is true, each event in ees.zza().zzc() is also converted and
                        // handled, after the main event.
                        if (ees.zzb()) {
                            for (created in ees.zza().zzc()) {
                                manager.logger().verbose.log("EES logging created event", created.zzb())
                                MeasurementManager.requireInitialized(utils)
                                binder.handleEvent(MeasurementUtils.toEvent(created), request)
                            }
                        }
                        return
                    }
                }
                binder.handleEvent(event, request)
            }
            5 -> {
                val binder = third as MeasurementBinder
                binder.manager.ensureStarted()
                // The event comes from second and the String from first, matching the constructor
                // that types first as String.
                binder.manager.logEvent(second as Event, first as String)
            }
            6 -> {
                val binder = third as MeasurementBinder
                binder.manager.ensureStarted()
                val property = first as UserProperty
                val value = property.value()
                val request = second as AppMetadata
                // A null value clears the property by name. A non-null value sets the whole
                // UserProperty.
                if (value == null) {
                    binder.manager.clearUserProperty(property.name, request)
                } else {
                    binder.manager.setUserProperty(property, request)
                }
            }
            7 -> {
                val request = second as AppMetadata
                val queueItem = third as BatchUploadResult
                val client = first as ServiceClient
                val service = client.service
                // With no bound service the status update is dropped and only logged, so the queue
                // row stays unchanged.
                if (service == null) {
                    client.logger().error.log("[sgtm] Discarding data. Failed to update batch upload status.")
                } else {
                    try {
                        service.updateBatchUploadStatus(request, queueItem)
                        // Only called after a successful remote call.
                        client.onServiceUsed()
                    } catch (e: RemoteException) {
                        client.logger().error.log(
                            "[sgtm] Failed to update batch upload status, rowId, exception", queueItem.rowId, e
                        )
                    }
                }
            }
            // Looks up the app instance id and publishes it through the AtomicReference in first.
            // Another thread waiting on that reference is woken when the lookup ends.
            8 -> {
                val reference = first as AtomicReference<Any?>
                // The reference's monitor is held for the whole lookup, because notify in the
                // finally block needs that monitor.
                synchronized(reference) {
                    try {
                        val client = third as ServiceClient
                        if (client.prefs().consent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                            val service = client.service
                            if (service == null) {
                                client.logger().error.log("Failed to get app instance id")
                                // Returning here still runs the finally block, so a waiter is
                                // woken with the reference left as it was.
                                return
                            }
                            reference.set(service.getAppInstanceId(second as AppMetadata))
                            val appInstanceId = reference.get() as String?
                            if (appInstanceId != null) {
                                client.identity().setCachedAppInstanceId(appInstanceId)
                                client.prefs().appInstanceId.set(appInstanceId)
                            }
                            client.onServiceUsed()
                        } else {
                            client.logger().info.log("Analytics storage consent denied; will not get app instance id")
                            client.identity().setCachedAppInstanceId(null)
                            client.prefs().appInstanceId.set(null)
                            reference.set(null)
                        }
                    } catch (e: RemoteException) {
                        (third as ServiceClient).logger().error.log("Failed to get app instance id", e)
                    } finally {
                        // wakes the thread waiting for the app instance id
                        (reference as Object).notify()
                    }
                }
            }
            // Same lookup as kind 8, but the result goes to the zzdq listener in second instead of
            // a shared reference.
            9 -> {
                val request = first as AppMetadata
                val zzdqListener = second as zzdq
                (third as ServiceClient).apply {
                    var appInstanceId: String? = null
                    try {
                        if (!prefs().consent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                            logger().info.log("Analytics storage consent denied; will not get app instance id")
                            identity().setCachedAppInstanceId(null)
                            prefs().appInstanceId.set(null)
                        } else {
                            val boundService = service
                            if (boundService == null) {
                                logger().error.log("Failed to get app instance id")
                            } else {
                                appInstanceId = boundService.getAppInstanceId(request)
                                if (appInstanceId != null) {
                                    identity().setCachedAppInstanceId(appInstanceId)
                                    prefs().appInstanceId.set(appInstanceId)
                                }
                                onServiceUsed()
                            }
                        }
                    } catch (e: RemoteException) {
                        logger().error.log("Failed to get app instance id", e)
                    } finally {
                        // Always sends a value. It is null after consent is denied, with no
                        // service, on a null reply, or after a RemoteException.
                        utils().sendString(appInstanceId, zzdqListener)
                    }
                }
            }
            10 -> {
                (second as Logger).verbose.log("AppMeasurementJobService processed last upload request.")
                ((first as ServiceHolder).service as JobServiceCallback).finishJob(third as JobParameters)
            }
            11 -> {
                val bounds = second as AnimationBounds
                // The start callback is dispatched with the bounds before the animator starts, so
                // listeners see the start before the first animated frame.
                InsetsAnimationHelper.dispatchStart(first as View, bounds)
                (third as ValueAnimator).start()
            }
            12 -> {
                try {
                    val stringBuilder = StringBuilder()
                    // The path in first names a file whose whole content must be one JSON object.
                    val br = BufferedReader(FileReader(File(first as String)))
                    var line: String? = null
                    try {
                        while ((br.readLine().also { line = it }) != null) {
                            // readLine drops line terminators, so the lines are joined with no
                            // separator before parsing.
                            stringBuilder.append(line)
                        }
                    } finally {
                        br.close()
                    }
                    // Trims every character up to and including the space character from both
                    // ends.
                    val data = stringBuilder.toString().trim { it <= ' ' }
                    val obj = JSONObject(data)
                    if (!TextUtils.isEmpty(obj.toString())) {
                        CursorUtil.applyConfig(obj, second as ZoneTask, third as Context)
                    } else {
                        throw FileNotFoundException()
                    }
                } catch (e: FileNotFoundException) {
                    AppContainer.log(e.message)
                } catch (e: IOException) {
                    AppContainer.log(e.message)
                } catch (e: JSONException) {
                    AppContainer.log(e.message)
                }
            }
            13 -> waitBeforeReport()
            14 -> dispatchLifecycle()
            15 -> {
                val holder = first as StoryViewHolder
                (holder.pendingItems as ArrayList<Any?>).addAll(second as ArrayList<*>)
                holder.dispatch((third as VersionedGroup).version)
            }
            16 -> processNotificationIntent()
            17 -> {
                val channel = (first as StorifymePlugin).channel
                val callback = third as LinkPresentationCallback
                // The value 0 separates this link-open result from the deeplink result, which uses
                // 1.
                val result = OpenOptionResult(callback, 0)
                channel.invokeMethod("onLinkOpenTriggered", second as Map<*, *>, result)
            }
            18 -> sendStoryDeeplink()
            else -> {
                // The entry is processed while holding the shared counter lock. The responder is
                // told of success only after the lock is released.
                synchronized(LockedCounter.lock) {
                    LockedCounter.process(third as LockedCounter, first as PendingEntry)
                }
                (second as Responder).success(null)
            }
        }
    }
}
