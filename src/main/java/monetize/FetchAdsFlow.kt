/*
 * Fetches ad items for the current account and provider, turns them into Story objects tagged as
 * ads, and reports progress to a FlowCollector. collect first emits Loading, then sends a GET
 * through the repository's NetworkConfig, parses the "ads" array and wraps the outcome in an
 * ApiResult. Any exception is reported through the notification controller and becomes an error
 * result. The result's status then picks one final emission: LoadSuccess, LoadFailure or another
 * Loading.
 */
package monetize

import ads.config.NetworkConfig
import api.ApiResult
import app.model.AdsConfigEntity
import failure.StoriesException
import parsing.ResultHolder
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONException
import org.json.JSONObject
import app.ads.AdType
import calbedex.sdk.CalbedexMeError
import calbedex.sdk.CalbedexMeManager
import widget.Story
import widget.AdItemList
import app.repository.StoriesRepository
import java.net.UnknownHostException

class FetchAdsFlow(
    private val provider: StoriesRepository,
    config: AdsConfigEntity
) {


    private val config = config

    suspend fun collect(collector: FlowCollector<Any?>) {
        // Signal loading before the request starts
        collector.emit(Loading())

        // This cast sits outside the try, so if networkConfig is not a NetworkConfig the
        // ClassCastException leaves collect instead of becoming an error result.
        val client = provider.networkConfig as NetworkConfig
        val objectId = provider.id

        val result: ApiResult = try {
            // When config.provider is null, the string template writes the text null into the
            // provider query parameter.
            val url = "monetize/v1/${CalbedexMeManager.instance.accountId}/items?expand=html&provider=${config.provider?.id}"

            val response = client.requestSettings.get(url, null)
            val adsArray = JSONObject(response).getJSONArray("ads")
            val adList = ArrayList<Story>()

            for (i in 0 until adsArray.length()) {
                val adJson = adsArray.getJSONObject(i)
                adList.add(ResultHolder.parseAd(adJson))
            }

            // The whole list is tagged as AdType.AD after parsing, whatever type parseAd assigned.
            adList.forEach { it.adType = AdType.AD }
            ApiResult(AdItemList(adList))

        } catch (je: JSONException) {
            CalbedexMeManager.instance.notificationController?.showError(
                CalbedexMeError(2, 4, objectId, "JSON Parsing failed", je)
            )
            ApiResult(StoriesException(je))
        } catch (he: UnknownHostException) {
            CalbedexMeManager.instance.notificationController?.showError(
                CalbedexMeError(1, 4, objectId, "Unknown host", he)
            )
            ApiResult(StoriesException(he))
        } catch (e: Exception) {
            CalbedexMeManager.instance.notificationController?.showError(
                CalbedexMeError(1, 4, objectId, "Network error", e)
            )
            // Generic failures pass the exception itself rather than wrapping it in StoriesException.
            ApiResult(e)
        }

        // A SUCCESS result whose data is null emits nothing, so the Loading emitted at the start
        // stays the last value the collector saw.
        when (result.status) {
            ApiResult.Status.SUCCESS -> {
                result.data?.let {
                    collector.emit(LoadSuccess(it, 2))
                }
            }
            ApiResult.Status.ERROR -> {
                // Falls back to an empty StoriesException when the result carries no error.
                collector.emit(LoadFailure(null, result.error ?: StoriesException()))
            }
            ApiResult.Status.LOADING -> {
                collector.emit(Loading())
            }
        }
    }
}
