/*
 * Renders one server-served campaign with a button in StoriesPlatformView and checks both
 * directions of its Dart channel. The view's callbacks are recorded by the messenger listener, and
 * sendClick and sendImpression are invoked from Dart. The test also checks the analytics events
 * these calls track.
 */
package inline

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import app.stories.StoriesPlatformView
import com.webengage.sdk.android.WebEngage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel.Result
import webengage.server.CampaignServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InlineFlutterTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own server and tearDown
     * stops it.
     */
    private val server = CampaignServer().start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun flutterInlineViewReportsTheCampaignAndTracksSendClickAndSendImpression() {
        val webEngage = WebEngage.get()
        webEngage.getWebEngageConfig().personalizationBaseUrl = server.baseUrl
        // Cleared so that the event counts below see only this test's events.
        webEngage.analytics().trackedEvents.clear()
        server.addCampaign("v1", """{"propertyId":"p1","variationId":"v1","experimentId":"e1","name":"Sale","content":{"id":"l1",
            "type":"2341ifb0","children":[{"id":"b1","type":"Button","properties":{"text":"Buy","aUrl":"app://buy","cta":"a1"}}]}}""")
        webEngage.inlineCampaigns["hero"] = hashMapOf("id" to "c1", "variationId" to "v1")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val messenger = BinaryMessenger()
        val toDart = ArrayList<Pair<String?, Any?>>()
        messenger.dartListener = { _, call, _ -> toDart.add(call.method to call.arguments) }
        // The creation params carry viewId "hero", the key under which inlineCampaigns holds the
        // campaign. The 7 becomes the suffix of the channel name channel_inline_view_7.
        val platformView = StoriesPlatformView(activity, messenger, 7, hashMapOf<String, Any>("viewId" to "hero") as Any)
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(platformView.getView())

        val end = System.currentTimeMillis() + 10000
        // Loading runs off the main thread, so the loop sleeps to let it progress. Each pass
        // advances the paused main looper by 5 ms to run whatever loading posts. After 10 s the
        // loop stops and the assertion below fails.
        while (toDart.none { it.first == "onCampaignShown" } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(10)
        }
        assertEquals(listOf("onDataReceived", "onRendered", "onCampaignShown"), toDart.map { it.first })

        // The same object takes both replies, so value holds the later one, or sendClick's reply
        // if sendImpression never answers.
        val result = object : Result {
            var value: Any? = null
            override fun success(value: Any?) { this.value = value }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        messenger.invokeMethod("channel_inline_view_7", "sendClick", hashMapOf("data" to hashMapOf("actionId" to "a2")), result)
        messenger.invokeMethod("channel_inline_view_7", "sendImpression", hashMapOf("data" to hashMapOf<String, Any>()), result)
        assertEquals(true, result.value)
        val events = webEngage.analytics().trackedEvents
        // The attributes come from the campaign (p1, v1, e1) and from the actionId that Dart
        // passed (a2), not from the button's own cta a1.
        assertTrue(events.any { it.name == "app_personalization_click" && it.attributes == mapOf("p_id" to "p1", "id" to "v1", "experiment_id" to "e1", "actionId" to "a2") })
        // Exactly two view events must be tracked across the render and the explicit
        // sendImpression.
        assertEquals(2, events.count { it.name == "app_personalization_view" })

        // The button is reached by layout position, as the first child of the first child of the
        // tagged container, so a change in nesting breaks this line.
        val button = (platformView.getView() as ViewGroup).findViewWithTag<ViewGroup>("INLINE_PERSONALIZATION_TAG").let { (it.getChildAt(0) as ViewGroup).getChildAt(0) }
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onCampaignClicked", toDart.last().first)
        // The click reaches Dart as onCampaignClicked but starts no activity for the button's
        // aUrl.
        assertEquals(null, shadowOf(activity.application).nextStartedActivity)
    }
}
