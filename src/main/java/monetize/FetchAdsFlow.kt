package monetize

import ads.config.AdsResult
import ads.config.NetworkConfig
import app.model.AdsConfigEntity
import errors.AdsError
import parsing.ResultHolder
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONException
import org.json.JSONObject
import types.AdType
import sdk.SdkError
import sdk.SdkManager
import widget.AdItem
import widget.AdItemList
import repository.StoriesRepository
import java.net.UnknownHostException

class FetchAdsFlow(
    private val provider: StoriesRepository,
    config: AdsConfigEntity
) {


    private val config = config

    /**
     * Always emits Loading first, then at most one outcome. A success with a null value emits
     * nothing further.
     */
    suspend fun collect(collector: FlowCollector<Any?>) {
        // Signal loading before the request starts
        collector.emit(Loading())

        // These casts sit outside the try, so a wrong type propagates to the caller instead of
        // becoming a LoadFailure.
        val client = provider.networkConfig as NetworkConfig
        val objectId = provider.objectId as Long?

        val result: AdsResult = try {
            val url = "monetize/v1/${SdkManager.instance.accountId}/items?expand=html&provider=${config.provider.id}"

            val response = client.requestSettings.get(url, null)
            val adsArray = JSONObject(response).getJSONArray("ads")
            val adList = ArrayList<AdItem>()

            // An empty "ads" array still yields a successful, empty AdItemList.
            for (i in 0 until adsArray.length()) {
                val adJson = adsArray.getJSONObject(i)
                adList.add(ResultHolder.parseAd(adJson))
            }

            // Every parsed item is tagged as an ad before it is returned.
            adList.forEach { it.adType = AdType.AD }
            AdsResult(AdItemList(adList))

        } catch (je: JSONException) {
            // The specific catches must stay ahead of Exception, or their error codes and messages
            // would never be used.
            SdkManager.instance.notificationController?.showError(
                SdkError(2, 4, objectId, "JSON Parsing failed", je)
            )
            AdsResult(AdsError(je))
        } catch (he: UnknownHostException) {
            SdkManager.instance.notificationController?.showError(
                SdkError(1, 4, objectId, "Unknown host", he)
            )
            AdsResult(AdsError(he))
        } catch (e: Exception) {
            SdkManager.instance.notificationController?.showError(
                SdkError(1, 4, objectId, "Network error", e)
            )
            // Generic failures pass the exception itself rather than wrapping it in AdsError.
            AdsResult(e)
        }

        when (result.state) {
            ads.config.State.SUCCESS -> {
                result.value?.let {
                    collector.emit(LoadSuccess(it, 2))
                }
            }
            ads.config.State.ERROR -> {
                // Falls back to an empty AdsError when the result carries no error.
                collector.emit(LoadFailure(null, result.error ?: AdsError()))
            }
            ads.config.State.LOADING -> {
                collector.emit(Loading())
            }
        }
    }
}
