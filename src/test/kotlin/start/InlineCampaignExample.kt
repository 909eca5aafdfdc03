/*
 * The campaign reaches the view by matching names. The server holds variation v1 with propertyId
 * "banner", inlineCampaigns maps "banner" to that variation, and the WEInlineView's viewId is also
 * "banner". The callback holder registered with WEPersonalization sets a flag when onCampaignShown
 * arrives. Once the view is in the layout, a poll waits for that flag before the tracked events
 * are printed.
 */
package start

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import callback.CampaignCallbackHolder
import callback.ErrorCallback
import com.webengage.personalization.WEInlineView
import com.webengage.personalization.WEPersonalization
import com.webengage.sdk.android.WebEngage
import model.CampaignData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import webengage.server.CampaignServer
import java.time.Duration

/**
 * The app's part for an inline campaign, run under Robolectric: the core SDK stand-in holds the campaign chosen
 * for the placeholder "banner", the campaign server stand-in serves it, and an activity's layout holds the
 * WEInlineView. Each callback is printed, then the events the core SDK stand-in tracked.
 */
@RunWith(RobolectricTestRunner::class)
class InlineCampaignExample {
    @Test
    fun start() {
        val server = CampaignServer().start()
        val webEngage = WebEngage.get()
        webEngage.getWebEngageConfig().personalizationBaseUrl = server.baseUrl
        webEngage.getWebEngageConfig().licenseCode = "key1"
        server.addCampaign("v1", """{"propertyId":"banner","variationId":"v1","experimentId":"e1","name":"Sale",
            "content":{"id":"l1","type":"2341ifb0","children":[{"id":"t1","type":"Text","properties":{"text":"Sale today"}}]}}""")
        webEngage.inlineCampaigns["banner"] = hashMapOf("id" to "c1", "variationId" to "v1")
        var shown = false
        WEPersonalization.get().registerWECampaignCallback(CampaignCallbackHolder { name, data ->
            println("campaign callback $name $data")
            // Once true, the flag stays true whatever callback comes next.
            shown = shown || name == "onCampaignShown"
        })

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = WEInlineView(activity).apply { viewId = "banner" }
        // Prints the per-view callbacks for data, render and errors, each with its targetViewId.
        banner.listener = object : ErrorCallback {
            override fun onError(e: Exception?, s: String?, targetViewId: String) = println("onError $targetViewId: $s")
            override fun onDataReceived(data: CampaignData) = println("onDataReceived ${data.targetViewId}: ${data.name}")
            override fun onRendered(data: CampaignData) = println("onRendered ${data.targetViewId}: ${data.name}")
        }
        activity.setContentView(FrameLayout(activity).apply { addView(banner) })

        val deadline = System.currentTimeMillis() + 20_000
        // Loading runs off the main thread, so each pass advances the main looper by 100 ms and
        // sleeps 20 ms. The loop ends after 20 s even if the campaign never showed. The events
        // printed after it are whatever was tracked up to that point.
        while (!shown && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        for (event in webEngage.analytics().trackedEvents) println("tracked ${event.name} ${event.attributes}")
        server.stop()
    }
}
