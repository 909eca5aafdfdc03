/*
 * Gets campaign data for one inline property, either from the property's cache or from the server,
 * and then builds its render engine on the main thread, all under one timeout. Control runs from
 * the cache-or-network choice, through the JSON parser, to PropertyProcessor.processCampaign. The
 * processor object is shared state in both directions: the function reads its property details,
 * system data, base URL and activity reference, and writes variationId, campaignData and
 * renderEngine back onto it. A failed fetch cancels the processor's coroutine scope instead of
 * returning data.
 */
package app.inline

import android.util.JsonReader
import com.webengage.sdk.android.Logger
import com.webengage.sdk.android.WebEngage
import com.webengage.sdk.android.utils.http.RequestMethod
import com.webengage.sdk.android.utils.http.RequestObject
import com.webengage.sdk.android.utils.http.WENetworkUtil
import java.io.InputStream
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * withTimeout takes the delay in milliseconds, so a delay of 2000 gives a 2500 ms budget; past it,
 * TimeoutCancellationException is thrown out of this call.
 */
internal suspend fun delayedCampaign(delay: Long,
        inlinePropertyProcessor: PropertyProcessor, campaignId: String?) {
    // The whole fetch-and-render step must finish within the delay plus 500 ms
    withTimeout(delay + 500L) {
        // This is set before the fetch because it is placed in the request URL path; a missing key
        // becomes the text "null", not a null value.
        inlinePropertyProcessor.variationId = inlinePropertyProcessor.propertyDetails["variationId"].toString()

        // The non-short-circuit `and` evaluates both sides, and the cache is used only when
        // caching is on and data is already stored.
        if (inlinePropertyProcessor.weProperty.shouldCache and (inlinePropertyProcessor.weProperty.campaignData != null)) {
            Logger.d("WebEngage-Inline", "PropertyProcessor -> Processing campaign " +
                    "data, found cache data for weProperty as cache is enabled for " + inlinePropertyProcessor.targetViewIdentifier + " and campaignId: " + campaignId)
            inlinePropertyProcessor.campaignData = inlinePropertyProcessor.weProperty.campaignData
        } else {
            Logger.d("WebEngage-Inline", "PropertyProcessor -> Processing campaign " +
                    "data, Starting downloading campaign data from the server for " + inlinePropertyProcessor.targetViewIdentifier + " and campaignId: " + campaignId)
            // The request runs in the processor's own coroutine context, so cancelling that scope
            // also stops this block.
            inlinePropertyProcessor.campaignData = withContext(
                inlinePropertyProcessor.coroutines.coroutineContext) {
                // These casts throw if the entry is missing or is not a String; params alone may
                // be null.
                val cuid = inlinePropertyProcessor.systemData["cuid"] as String
                val luid = inlinePropertyProcessor.systemData["luid"] as String
                val params = inlinePropertyProcessor.propertyDetails["params"] as String?

                var inputStream: InputStream? = null
                // This needs the activity to still be referenced, or `!!` throws; only the
                // application context is passed on to the request.
                val context = WeakReference(inlinePropertyProcessor.activityRef.get()!!.applicationContext)
                val variationId = inlinePropertyProcessor.variationId
                val headers: MutableMap<String?, String?> = LinkedHashMap()
                headers["Content-Type"] = "application/json"
                headers["Content-Encoding"] = "gzip"
                // The result has the form
                // baseUrl/users/<key>/<luid>/templates/APP_PERSONALIZATION-<variationId>.
                val url = StringBuilder()
                    .append(inlinePropertyProcessor.baseUrl)
                    .append("/users/")
                    .append(WebEngage.get().getWebEngageConfig().getWebEngageKey())
                    .append("/")
                    .append(luid)
                    .append("/templates/APP_PERSONALIZATION-")
                    .append(variationId)
                // The cuid query is added only for a non-empty cuid, so "a b" gives "?cuid=a+b";
                // if encoding fails, the query is left off.
                if (cuid.length > 0) {
                    var encodedCuid = ""
                    try {
                        encodedCuid = URLEncoder.encode(cuid, "UTF-8")
                        url.append("?cuid=").append(encodedCuid)
                    } catch (ignored: UnsupportedEncodingException) {
                    }
                }
                val campaignRequestObj = RequestObject.Builder(
                    url.toString(),
                    RequestMethod.POST,
                    context.get()
                ).setCachePolicy(3).setParams(params).setHeaders(headers).build()
                val requestResult = WENetworkUtil.makeRequest(
                    context.get(),
                    campaignRequestObj,
                    true,
                    true
                )
                val status = requestResult["status"]
                // Only status 200 yields a body string; 401 maps to UNAUTHORIZED_REQUEST and any
                // other status to CAMPAIGN_FETCHING_FAILED.
                val stringReason = if (status == 200) {
                    inputStream = requestResult["data"] as? InputStream
                    WENetworkUtil.readEntireStream(inputStream)
                } else {
                    if (status == 401) "UNAUTHORIZED_REQUEST" else "CAMPAIGN_FETCHING_FAILED"
                }
                try {
                    // The stream is taken from the result again so it is closed whatever the
                    // status; close errors are only logged.
                    inputStream = requestResult["data"] as? InputStream
                    if (inputStream != null) inputStream.close()
                } catch (e: Exception) {
                    Logger.e("WebEngage-Inline", "Network exception: $e ")
                }
                // For these reasons, the processor's scope is cancelled and no data is
                // returned. Any other string is handed to the parser.
                if (stringReason == "CAMPAIGN_FETCHING_FAILED" || stringReason == "RESOURCE_FETCHING_FAILED" || stringReason == "UNAUTHORIZED_REQUEST") {
                    Logger.d("WebEngage-Inline", "PropertyProcessor -> Processing " +
                            "campaign data, campaign data fetching failed from the server for " + inlinePropertyProcessor.targetViewIdentifier + " and campaignId: " + campaignId + " with reason " + stringReason)
                    inlinePropertyProcessor.coroutines.cancel(CancellationException(stringReason))
                    return@withContext null
                }
                // On success, the body text is parsed as JSON for this target view.
                CampaignParser().parse(
                    JsonReader(StringReader(stringReason)),
                    inlinePropertyProcessor.targetViewIdentifier
                )
            }
        }

        // The enabled flag comes from PropertyRegistry, and the data is written back to weProperty
        // so a later call with caching on can skip the fetch.
        inlinePropertyProcessor.campaignData!!.status = PropertyRegistry.isEnabled
        inlinePropertyProcessor.weProperty.campaignData = inlinePropertyProcessor.campaignData
        // The rendering step runs on the main thread but stays inside the processor's scope, so
        // cancelling that scope also stops it.
        inlinePropertyProcessor.renderEngine = withContext(
            inlinePropertyProcessor.coroutines.coroutineContext + Dispatchers.Main) {
            PropertyProcessor.processCampaign(inlinePropertyProcessor, campaignId, inlinePropertyProcessor.campaignData, inlinePropertyProcessor.coroutines)
        }
    }
}
