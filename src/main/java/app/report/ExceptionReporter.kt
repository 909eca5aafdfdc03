/*
 * Builds an exception report and hands it to ConnectionChecker on an IO coroutine as a URL with
 * query parameters, so the call returns before any request is made. reportException collects the
 * story id and url, the account and region from the SDK manager when it is initialized, a UTC
 * timestamp, Build fields, the locale and the full stack trace. It packs these into a JSON
 * payload. The endpoint and env fields are overwritten whenever the region is not 0, so a later
 * call with region 0 reuses the values from the last region seen.
 */
package app.report

import android.net.Uri
import android.os.Build
import app.util.CodeNames
import app.calbedex.sync.ConnectionChecker
import app.story.StoryItem2
import calbedex.sdk.CalbedexMeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ExceptionReporter {
    /**
     * This is the fallback base URL. It is used only when the SDK supplies no telemetry base URL.
     */
    @JvmField
    var endpoint: String?

    @JvmField
    var env: String?

    constructor() {
        endpoint = "https://events.telemetry.example/"
        env = ""
    }

    /**
     * Sends the exception with device, locale and story details to the event endpoint.
     */
    fun reportException(logMessage: String, e: Exception, storyItem: StoryItem2?) {
        // A missing item or story gives id 0 and an empty url instead of failing.
        val storyReportId: Long = storyItem?.story?.id ?: 0L
        val storyUrl: String = storyItem?.story?.url ?: ""

        var accountId = ""
        var region = 0
        // Account and region stay empty and 0 unless the SDK is initialized, and a region of 0
        // skips the region branch below.
        if (CalbedexMeManager.isSdkInitialized) {
            val manager = CalbedexMeManager.instance
            accountId = manager.accountId
            region = manager.regionType
        }
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The pattern prints Z as a literal, so the zone must be UTC for that suffix to be
        // correct.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val timestamp = dateFormat.format(Date())
        val deviceModel = Build.MODEL
        val brand = Build.BRAND
        val manufacturer = Build.MANUFACTURER
        val device = Build.DEVICE
        val androidVersion = Build.VERSION.RELEASE
        val sdkVersion = Build.VERSION.SDK_INT
        val userAgent =
            """
                Device Model: $deviceModel
                Brand: $brand
                Manufacturer: $manufacturer
                Device Name: $device
                Android Version: $androidVersion
                SDK Version: $sdkVersion
            """.trimIndent()
        val locale = Locale.getDefault()
        val language = locale.language + "-" + locale.country
        // Printing into a StringWriter captures the trace text, including any causes. The flush
        // pushes everything the PrintWriter holds into the writer.
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        pw.flush()
        val stackTrace = sw.toString()
        val storyId = java.lang.String.valueOf(storyReportId)

        // A region named US selects the US endpoint with env prodUS. DEV selects the dev endpoint
        // with env dev. EU selects the default endpoint with env prod, and any other name selects
        // the default endpoint with env local.
        if (region != 0) {
            val regionCode: String = CodeNames.regionName(region)
            if (regionCode == "US") {
                endpoint = "https://events.us.telemetry.example/"
            } else if (regionCode == "DEV") {
                endpoint = "https://events.dev.telemetry.example/"
            } else {
                endpoint = "https://events.telemetry.example/"
            }
            if (regionCode == "US") {
                env = "prodUS"
            } else if (regionCode == "DEV") {
                env = "dev"
            } else if (regionCode == "EU") {
                env = "prod"
            } else {
                env = "local"
            }
        }

        // A base URL set on the SDK manager wins over the region-based endpoint.
        val baseUrl = CalbedexMeManager.telemetryBaseUrl ?: endpoint
        val params = arrayOfNulls<Pair<String, String?>>(6)
        // Ids that are negative or outside the int range are sent as "0"
        var storyIdNum = "0"
        if (!storyId.isEmpty()) {
            try {
                val id = storyId.toInt()
                if (id >= 0) {
                    storyIdNum = id.toString()
                }
            } catch (ignored: NumberFormatException) {
            }
        }
        val payload: JSONObject = JSONObject()
        payload.put("type", "unhandledrejection")
        payload.put("timestamp", timestamp)
        payload.put("message", logMessage)
        payload.put("stack", stackTrace)
        payload.put("userAgent", userAgent)
        payload.put("platform", "Android")
        payload.put("language", language)
        payload.put("url", storyUrl)
        payload.put("isMobile", "true")
        val metadata = JSONObject()
        metadata.put("appVersion", "2.4.11")
        payload.put("metadata", metadata)
        payload.put("account_id", accountId)
        // The account_id query parameter is always the fixed logger name. The real account id
        // travels only inside the JSON data.
        params[0] = Pair("account_id", "_sdk_logger")
        params[1] = Pair("story_id", storyIdNum)
        params[2] = Pair("env", env)
        params[3] = Pair("action", "exception_log")
        params[4] = Pair("name", "exception")
        params[5] = Pair("data", payload.toString())
        // requireNoNulls holds because all six slots are filled above. mapOf keeps insertion
        // order, so the parameters appear as account_id, story_id, env, action, name, data.
        val combined = mapOf(*params.requireNoNulls())

        // Build URL with params
        val uriBuilder = Uri.parse(baseUrl).buildUpon()
        for (entry in combined.entries) {
            // appendQueryParameter percent-encodes each value, so the JSON in data survives inside
            // the URL.
            uriBuilder.appendQueryParameter(entry.key, entry.value)
        }

        val urlStr = uriBuilder.build().toString()
        // A new scope is created on every call and is tied to no lifecycle. The reporter instance
        // is passed to ConnectionChecker along with the URL.
        CoroutineScope(Dispatchers.IO).launch { ConnectionChecker(urlStr, this@ExceptionReporter).check() }
    }

    /**
     * Starts from the same endpoint and env as the no-argument constructor.
     */
    constructor(ignored: Int) {
        endpoint = "https://events.telemetry.example/"
        env = ""
    }
}
