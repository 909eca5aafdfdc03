// Stand-in for Firebase Analytics' service internals (app-measurement upload queue, properties, EES events,
// consent, job service) used only by kinds 2-10 of the merged runnable app.tasks.BackgroundTask. The real
// play-services-measurement classes are not served here; these hold the values those kinds touch.
package measurement

import android.app.job.JobParameters
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import com.google.android.gms.internal.measurement.zzdq

class AppMetadata(val packageName: String?, val appId: String?)

class UserProperty(val name: String, private val storedValue: Any?) {
    fun value(): Any? = storedValue
}

class ConditionalUserProperty(val property: UserProperty)

enum class ConsentType { ANALYTICS_STORAGE }

class EventParams(val bundle: Bundle) {
    fun toBundle(): Bundle = Bundle(bundle)
}

class Event(val name: String, val params: EventParams, val origin: String?, val timestamp: Long)

object EventNames {
    val internalNames = arrayOf<String>()
    val publicNames = arrayOf<String>()

    fun translate(name: String, from: Array<String>, to: Array<String>): String? =
        from.indexOf(name).takeIf { it >= 0 }?.let { to.getOrNull(it) }
}

object FeatureFlags {
    const val sgtmClientUpload = "measurement.sgtm.client.upload"
}

class LogLevel(val priority: Int) {
    fun log(vararg args: Any?) {
        android.util.Log.println(priority, "FA", args.joinToString(" "))
    }
}

class Logger {
    val verbose = LogLevel(android.util.Log.VERBOSE)
    val debug = LogLevel(android.util.Log.DEBUG)
    val info = LogLevel(android.util.Log.INFO)
    val warn = LogLevel(android.util.Log.WARN)
    val error = LogLevel(android.util.Log.ERROR)
}

class Config(private val enabledFlags: Set<String>) {
    fun isEnabled(appId: String?, flag: String) = flag in enabledFlags
}

class Worker {
    fun checkOnWorkerThread() {}
}

class MeasurementHost(val config: Config)

class QueuedBatch(val appId: String, val rowId: Long, val destination: String?)

class QueueDatabase(val host: Any, private val database: SQLiteDatabase, private val logger: Logger) {
    fun checkOnWorkerThread() {}
    fun checkInitialized() {}
    fun writableDatabase(): SQLiteDatabase = database
    fun logger() = logger

    fun createBatch(
        appId: String, rowId: Long, batch: ByteArray?, uploadUri: String?, headers: String?, uploadType: Int,
        retryCount: Int, associatedRowId: Long, lastUploadTimestamp: Long
    ) = QueuedBatch(appId, rowId, uploadUri)

    fun deleteQueuedBatch(rowId: Long) {
        database.delete("upload_queue", "rowid=?", arrayOf(rowId.toString()))
    }

    fun incrementRetryCount(rowId: Long) {
        database.execSQL("UPDATE upload_queue SET retry_count = retry_count + 1 WHERE rowid = ?", arrayOf<Any>(rowId))
    }
}

class BatchUploadResult(val rowId: Long, val status: Int, val signalRowId: Long)

class ConfigStore {
    val eesConfigs = HashMap<String?, Any?>()
    val eesInstances = HashMap<String?, Any?>()
}

class Utils {
    fun sendString(value: String?, listener: zzdq) = listener.zza(value)
}

object MeasurementUtils {
    fun toMap(bundle: Bundle, includeNulls: Boolean): Map<String, Any?> =
        bundle.keySet().associateWith { bundle.get(it) }.filterValues { includeNulls || it != null }

    fun toEvent(event: Any?): Event = event as Event
}

class MeasurementManager(
    private val config: Config,
    val database: QueueDatabase,
    val configStore: ConfigStore,
    val utils: Utils,
    private val logger: Logger
) {
    val backoffByDestination = HashMap<String?, Any?>()
    fun ensureStarted() {}
    fun checkStarted() {}
    fun config() = config
    fun worker() = Worker()
    fun logger() = logger
    /**
     * From uploadPending through setUserProperty, every call has an empty body here, so nothing is
     * uploaded, logged or stored. In Firebase Analytics, the measurement service keeps logged
     * events and user properties and uploads them in batches.
     */
    fun uploadPending(appId: String?) {}
    fun clearConditionalProperty(property: ConditionalUserProperty, request: AppMetadata) {}
    fun setConditionalProperty(property: ConditionalUserProperty, request: AppMetadata) {}
    fun logEvent(event: Event, origin: String) {}
    fun clearUserProperty(name: String, request: AppMetadata) {}
    fun setUserProperty(property: UserProperty, request: AppMetadata) {}

    companion object {
        fun requireInitialized(component: Any?) {
            checkNotNull(component) { "Component not created" }
        }
    }
}

class Backoff(val manager: MeasurementManager) {
    var attempts = 1
    var nextRetryAt = computeNextRetry()

    fun computeNextRetry(): Long = System.currentTimeMillis() + 1000L * (1L shl minOf(attempts, 10))
}

class MeasurementBinder(val manager: MeasurementManager) {
    fun handleEvent(event: Event, request: AppMetadata) = manager.logEvent(event, request.appId ?: "")
}

interface MeasurementService {
    fun updateBatchUploadStatus(request: AppMetadata, result: BatchUploadResult)
    fun getAppInstanceId(request: AppMetadata): String?
}

class Consent(private val granted: Set<ConsentType>) {
    fun isGranted(type: ConsentType) = type in granted
}

class StoredString {
    var value: String? = null
        private set

    fun set(newValue: String?) {
        value = newValue
    }
}

class Prefs(private val consent: Consent) {
    val appInstanceId = StoredString()
    fun consent() = consent
}

class Identity {
    var cachedAppInstanceId: String? = null
        private set

    fun setCachedAppInstanceId(id: String?) {
        cachedAppInstanceId = id
    }
}

class ServiceClient(var service: MeasurementService?, private val prefs: Prefs, private val logger: Logger) {
    private val identity = Identity()
    private val utils = Utils()
    fun logger() = logger
    fun prefs() = prefs
    fun identity() = identity
    fun utils() = utils
    fun onServiceUsed() {}
}

interface JobServiceCallback {
    fun finishJob(parameters: JobParameters)
}
