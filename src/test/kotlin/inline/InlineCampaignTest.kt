/*
 * Tests WEInlineView's inline campaigns against a local CampaignServer. A campaign is decided per
 * view id by filling webEngage.inlineCampaigns. The decision holds either an id and variationId,
 * which makes the view fetch its layout from the server, or an inline content layout. Views are
 * added to the activity's content, and the tests wait for the Recorder callbacks before inspecting
 * the built element views, the server's recorded requests and the events analytics tracked. setUp
 * clears the shared decisions and tracked events and registers campaigns v1 and v4, so each test
 * starts from the same state.
 */
package inline

import calbedex.sdk.waitFor
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import android.widget.LinearLayout
import android.widget.ScrollView
import callback.CampaignCallbackHolder
import callback.ErrorCallback
import com.webengage.personalization.WEPersonalization
import com.webengage.personalization.WEInlineView
import com.webengage.sdk.android.WebEngage
import model.CampaignData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import webengage.server.CampaignServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InlineCampaignTest {
    /**
     * Each test instance starts its own server, and tearDown stops it.
     */
    private val server = CampaignServer().start()
    /**
     * WebEngage.get() is shared by all tests, which is why setUp clears its maps.
     */
    private val webEngage = WebEngage.get()
    private lateinit var activity: Activity

    /**
     * Keeps every error message and the last campaign received and rendered, which the tests poll.
     */
    class Recorder : ErrorCallback {
        val errors = ArrayList<String?>()
        var received: CampaignData? = null
        var rendered: CampaignData? = null
        override fun onError(e: Exception?, s: String?, targetViewId: String) { errors.add(s) }
        override fun onDataReceived(data: CampaignData) { received = data }
        override fun onRendered(data: CampaignData) { rendered = data }
    }

    /**
     * Campaign v1 is a layout with a red, italic, underlined Text and a Button with green text, a
     * blue background, a deeplink and action id a1. isUnderLine is the string "true" while isItal
     * is a boolean, and both are applied.
     */
    private val campaign = """{"propertyId":"p1","variationId":"v1","experimentId":"e1","name":"Sale","content":
        {"id":"l1","type":"2341ifb0","extras":{"k":"x"},"children":[
        {"id":"t1","type":"Text","properties":{"text":"Hello","tc":"#FF0000","padding":"4","isItal":true,"isUnderLine":"true"}},
        {"id":"b1","type":"Button","properties":{"text":"Buy","tc":"#00FF00","bg":"#0000FF","aUrl":"app://buy","cta":"a1"}}]}}"""

    @Before
    fun setUp() {
        // Sends requests to the local server under the license code key1, which appears in the
        // request path.
        webEngage.getWebEngageConfig().personalizationBaseUrl = server.baseUrl
        webEngage.getWebEngageConfig().licenseCode = "key1"
        webEngage.inlineCampaigns.clear()
        webEngage.analytics().trackedEvents.clear()
        server.addCampaign("v1", campaign)
        server.addCampaign("v4", """{"propertyId":"p4","variationId":"v4","experimentId":"e4","name":"Tip","content":
            {"id":"l4","type":"2341ifb0","children":[{"id":"t4","type":"Text","properties":{"text":"Tip"}}]}}""")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Stores the decision details for a view id, which the view reads when it is attached.
     */
    private fun decide(viewId: String, vararg details: Pair<String, Any?>) {
        webEngage.inlineCampaigns[viewId] = hashMapOf(*details)
    }

    /**
     * Attaches a full-width view whose height defaults to WRAP_CONTENT, and attaching it is what
     * starts the load.
     */
    private fun show(viewId: String, recorder: Recorder, shouldCache: Boolean = false, height: Int = -2): WEInlineView {
        val view = WEInlineView(activity).apply { this.viewId = viewId; this.shouldCache = shouldCache; listener = recorder }
        content().addView(view, FrameLayout.LayoutParams(-1, height))
        return view
    }

    private fun content() = activity.findViewById<ViewGroup>(android.R.id.content)!!


    /**
     * The rendered layout is the first child of the view tagged INLINE_PERSONALIZATION_TAG, and it
     * holds the elements in content order.
     */
    private fun elements(view: WEInlineView) =
        (view.findViewWithTag<ViewGroup>("INLINE_PERSONALIZATION_TAG").getChildAt(0) as ViewGroup)

    @Test
    fun fetchesTheCampaignFromTheServerAndReusesItWhenCached() {
        // params is sent as the request body.
        decide("banner", "id" to "c1", "variationId" to "v1", "params" to "{\"screen\":\"home\"}")
        val recorder = Recorder()
        val view = show("banner", recorder, shouldCache = true)
        waitFor { recorder.rendered != null }
        val request = server.requests.single()
        // The path joins the license code, the user's luid and the variation id.
        assertEquals("/users/key1/${webEngage.luid}/templates/APP_PERSONALIZATION-v1", request.path)
        assertEquals("{\"screen\":\"home\"}", request.body)
        assertEquals("e1", recorder.received!!.experimentId)

        // Re-attaching a cached view renders it again without a second request.
        recorder.rendered = null
        (view.parent as ViewGroup).removeView(view)
        content().addView(view)
        waitFor { recorder.rendered != null }
        assertEquals(1, server.requests.size)
    }

    @Test
    fun rendersTheCampaignsTextAndButtonWithItsColours() {
        decide("banner", "id" to "c1", "variationId" to "v1")
        val recorder = Recorder()
        val view = show("banner", recorder)
        waitFor { recorder.rendered != null }
        assertEquals("Sale", view.campaign!!.name)
        val text = elements(view).getChildAt(0) as AppCompatTextView
        val button = elements(view).getChildAt(1) as AppCompatButton
        assertEquals("Hello", text.text.toString().trim())
        val styled = text.text as Spanned
        // isItal gives one ITALIC StyleSpan and isUnderLine gives one UnderlineSpan.
        assertEquals(listOf(Typeface.ITALIC), styled.getSpans(0, styled.length, StyleSpan::class.java).map { it.style })
        assertEquals(1, styled.getSpans(0, styled.length, UnderlineSpan::class.java).size)
        assertEquals(Color.RED, text.currentTextColor)
        // The padding value "4" reaches paddingLeft as 4.
        assertEquals(4, text.paddingLeft)
        assertEquals("Buy", button.text.toString())
        assertEquals(Color.GREEN, button.currentTextColor)
        // The button background is a ripple whose first layer is a GradientDrawable in the bg
        // colour.
        val background = (button.background as RippleDrawable).getDrawable(0) as GradientDrawable
        assertEquals(Color.BLUE, background.color!!.defaultColor)
    }

    @Test
    fun tracksTheImpressionOnceTheCampaignIsOnScreen() {
        decide("banner", "id" to "c1", "variationId" to "v1")
        val recorder = Recorder()
        show("banner", recorder)
        waitFor { webEngage.analytics().trackedEvents.any { it.name == "app_personalization_view" } }
        val event = webEngage.analytics().trackedEvents.single { it.name == "app_personalization_view" }
        // The impression carries the property, variation and experiment ids.
        assertEquals(mapOf("p_id" to "p1", "id" to "v1", "experiment_id" to "e1"), event.attributes)

        // A control-group decision tracks its own view event and never fetches its variation, so
        // no request ends in -v2.
        decide("promo", "id" to "c2", "variationId" to "v2", "experimentId" to "e2", "isControlGroup" to true)
        show("promo", Recorder(), height = 100)
        waitFor { webEngage.analytics().trackedEvents.any { it.name == "app_personalization_control_group_view" } }
        assertTrue(server.requests.none { it.path.endsWith("-v2") })
    }

    @Test
    fun clickTracksTheEventWithTheCampaignIdsAndOpensTheDeeplink() {
        decide("banner", "id" to "c1", "variationId" to "v1")
        val recorder = Recorder()
        val view = show("banner", recorder)
        waitFor { recorder.rendered != null }
        // Registers an activity for the deeplink, so that resolving it succeeds and the started
        // intent can be read.
        val deeplink = Intent(Intent.ACTION_VIEW, Uri.parse("app://buy"))
        val resolveInfo = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "Main" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(deeplink, resolveInfo)

        // Clicks the Button, the second element.
        elements(view).getChildAt(1).performClick()
        val click = webEngage.analytics().trackedEvents.single { it.name == "app_personalization_click" }
        // The click adds actionId taken from cta, and the layout's extras are sent as event
        // extras.
        assertEquals(mapOf("p_id" to "p1", "id" to "v1", "experiment_id" to "e1", "actionId" to "a1"), click.attributes)
        assertEquals(mapOf("k" to "x"), click.extras)
        assertEquals(Uri.parse("app://buy"), shadowOf(activity.application).nextStartedActivity.data)
    }

    @Test
    fun belowTheScreenOneScrollIntoViewTracksOneImpressionAndOneShownCallback() {
        decide("tip", "id" to "c4", "variationId" to "v4")
        val shown = ArrayList<String>()
        // Collects the name of each campaign callback that fires.
        val holder = CampaignCallbackHolder { name, _ -> shown.add(name) }
        WEPersonalization.get().registerWECampaignCallback(holder)
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // A 3000 px spacer pushes the inline view below the visible area.
        column.addView(View(activity), LinearLayout.LayoutParams(-1, 3000))
        // Out of touch mode the clickable text would take focus and scroll itself into view.
        val scroll = ScrollView(activity).apply { addView(column); descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS }
        content().addView(scroll)
        val recorder = Recorder()
        val view = WEInlineView(activity).apply { viewId = "tip"; listener = recorder }
        column.addView(view, LinearLayout.LayoutParams(-1, -2))
        waitFor { recorder.rendered != null }
        // Layout passes while the view is off screen must neither show nor track the campaign.
        repeat(5) { view.requestLayout(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        val shownBeforeScroll = shown.toList()
        // the layout passes off screen leave one scroll listener waiting
        val scrollListeners = ReflectionHelpers.getField<Any>(view.viewTreeObserver, "mOnScrollChangedListeners")
        // Exactly one listener is waiting, so repeated layout passes do not add one each.
        assertEquals(1, ReflectionHelpers.callInstanceMethod<Int>(scrollListeners, "size"))
        scroll.scrollTo(0, 3000)
        // The next frame's draw reports the scroll; Robolectric draws no frames.
        ReflectionHelpers.callInstanceMethod<Unit>(view.viewTreeObserver, "dispatchOnScrollChanged")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        WEPersonalization.get().unregisterWECampaignCallback(holder)
        // Nothing was shown before the scroll, and after it one onCampaignShown callback fired and
        // one impression was tracked.
        assertEquals(emptyList<String>(), shownBeforeScroll)
        assertEquals(listOf("onCampaignShown"), shown)
        assertEquals(1, webEngage.analytics().trackedEvents.count { it.name == "app_personalization_view" })
    }

    @Test
    fun onScreenWithoutALaterLayoutPassTheImpressionIsStillTracked() {
        decide("tip", "id" to "c4", "variationId" to "v4")
        val recorder = Recorder()
        // A fixed height is not animated, so no layout pass follows the render.
        show("tip", recorder, height = 100)
        waitFor { recorder.rendered != null }
        // Half a second with no further layout pass still yields exactly one impression.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, webEngage.analytics().trackedEvents.count { it.name == "app_personalization_view" })
    }

    @Test
    fun failingRepliesEndInOnErrorWithoutAnUncaughtException() {
        val uncaught = ArrayList<Throwable>()
        // Looper tasks run on the test thread, so a crash in a main-thread callback lands in this
        // handler instead of escaping.
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            server.addCampaign("bad", "not json")
            server.addCampaign("empty", """{"propertyId":"p5","variationId":"empty"}""")
            // Invalid JSON, a campaign without content, and a variation the server lacks must each
            // reach onError and never render.
            for (variation in listOf("bad", "empty", "unknown")) {
                decide(variation, "id" to "c-$variation", "variationId" to variation)
                val failing = Recorder()
                show(variation, failing)
                waitFor { failing.errors.isNotEmpty() }
                assertNull(failing.rendered)
            }
            // Content given as a String instead of a layout has no condition to wait for, so the
            // idle period only gives a crash time to surface.
            decide("broken", "id" to "d2", "content" to "not a layout")
            show("broken", Recorder())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        } finally {
            // Restores the thread's previous handler even if an assertion fails.
            thread.uncaughtExceptionHandler = previous
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun showsDefaultContentCollapsesWithoutCampaignAndReportsServerFailure() {
        // Default content given inline renders without contacting the server.
        decide("banner", "id" to "d1", "content" to mapOf("id" to "l2", "type" to "1af576a4",
            "children" to listOf(mapOf("id" to "t", "type" to "Text", "properties" to mapOf("text" to "Welcome")))))
        val recorder = Recorder()
        val view = show("banner", recorder)
        waitFor { recorder.rendered != null }
        assertEquals("Welcome", (elements(view).getChildAt(0) as AppCompatTextView).text.toString().trim())
        assertTrue(server.requests.isEmpty())

        // With the decision removed, re-attaching collapses the view to GONE.
        webEngage.inlineCampaigns.remove("banner")
        (view.parent as ViewGroup).removeView(view)
        content().addView(view)
        waitFor { view.visibility == View.GONE }

        // A variation the server does not have ends in onError with nothing rendered.
        decide("missing", "id" to "c3", "variationId" to "unknown")
        val failing = Recorder()
        show("missing", failing)
        waitFor { failing.errors.isNotEmpty() }
        assertNull(failing.rendered)
    }
}
