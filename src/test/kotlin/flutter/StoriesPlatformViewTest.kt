/*
 * Drives StoriesPlatformView the way Flutter does. setUp starts BackendStandIn, attaches
 * StorifymePlugin to a test messenger and view registry, and sends init for acc1 on the plugin
 * channel. Each view created through the registry under an id answers on its own channel,
 * FlutterStoriesView-<id>, and send returns that channel's reply. Every call the plugin makes
 * towards Dart is recorded in toDart and answered with dartAnswer, which lets a test choose how
 * the SDK continues after asking Dart. Tests then check the view's configuration, the events
 * reaching Dart, and the activities that were started.
 */
package flutter

import calbedex.sdk.waitFor
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import app.options.WidgetDirection
import app.stories.StoriesPlatformView
import app.stories2.StoriesView
import app.stories2.StoryWebViewClient
import app.options.LinkOpenMode
import app.story.StorifymePlugin
import backend.BackendStandIn
import calbedex.sdk.CalbedexMeManager
import calbedex.sdk.startBackend
import com.calbedex.android_sdk.db.StorifymeDatabase
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import io.flutter.plugin.platform.PlatformViewRegistry
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import java.time.Duration

/** The stories platform view and the events sent to Dart, against the backend stand-in's widget 101 of account acc1. */
@RunWith(RobolectricTestRunner::class)
class StoriesPlatformViewTest {
    private lateinit var backend: BackendStandIn
    private lateinit var activity: FragmentActivity
    private val messenger = BinaryMessenger()
    private val registry = PlatformViewRegistry()
    private val toDart = ArrayList<MethodCall>()
    /** Dart's reply to the next question it is asked (onLinkOpenTriggered). */
    private var dartAnswer: Any? = 0

    @Before
    fun setUp() {
        backend = startBackend()
        StorifymeDatabase.instance = null
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Records each call towards Dart and, when the plugin passes a result, answers it with the
        // current dartAnswer.
        messenger.dartListener = { _, call, result -> toDart.add(call); result?.success(dartAnswer) }
        val plugin = StorifymePlugin()
        plugin.onAttachedToEngine(FlutterPluginBinding(messenger, registry))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        // Initialises the SDK for acc1 before any test creates a view.
        send("storifyme_flutter", "init", mapOf("accountId" to "acc1", "apiKey" to "key", "environment" to "eu"))
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    /**
     * Sends one call on a channel and returns the success value, the error code or the word
     * notImplemented. The value is read as soon as invokeMethod returns, so a reply given later is
     * not seen.
     */
    private fun send(channel: String, method: String, args: Any? = null) = object : Result {
        var value: Any? = null
        override fun success(value: Any?) { this.value = value }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorCode }
        override fun notImplemented() { value = "notImplemented" }
    }.also { messenger.invokeMethod(channel, method, args, it) }.value


    /**
     * Returns the latest call of that name towards Dart, or null if none was made.
     */
    private fun sent(method: String) = toDart.lastOrNull { it.method == method }

    @Test
    fun storiesViewIsConfiguredLoadsReportsItsSizeAndOpensStories() {
        // customerId replaces the cid given in queryParams, and direction rtl adds a dir entry, as
        // the next assertion shows.
        val params = mapOf("widgetId" to 101, "autoLayoutBehaviorType" to 2, "direction" to "rtl", "customerId" to "c-7",
            "queryParams" to mapOf("cid" to "old", "tier" to "gold"), "segments" to listOf("vip"))
        // View id 4 puts this view's channel at FlutterStoriesView-4.
        val platformView = registry.createView(activity, "com.storifyme/StoriesViewWidget", 4, params) as StoriesPlatformView
        val view = platformView.getView() as StoriesView
        assertEquals(mapOf("cid" to "c-7", "tier" to "gold", "dir" to "rtl"), view.config!!.params)
        assertEquals(WidgetDirection.RTL, view.config!!.direction)
        assertEquals(listOf("vip"), view.config!!.segments.names)
        activity.setContentView(view)
        // a dynamic-height widget stays transparent until it has been measured and laid out again
        assertEquals(0f, StoriesPlatformView.findRecyclerView(view)!!.alpha)

        // load replies null at once, and the stories arrive later, hence the wait that follows.
        assertNull(send("FlutterStoriesView-4", "load"))
        waitFor { sent("onLoad") != null && sent("size") != null && StoriesPlatformView.findRecyclerView(view)!!.alpha == 1f }
        assertEquals(101L, (sent("onLoad")!!.arguments as Map<*, *>)["widgetId"])
        assertTrue(((sent("size")!!.arguments as Map<*, *>)["size"] as Double) > 0.0)
        // The measured height is stored under the widget id, the same key that
        // getWidgetCachedHeight reads in StorifymePluginTest.
        assertTrue(activity.getSharedPreferences("storifyme-settings", 0).contains("flutter_grid_widget_height_101"))

        // Argument types are checked before any lookup. A missing handle, an id sent as a String
        // and a position sent as a Double each get their own code. Well-typed values that match
        // nothing give NOT_FOUND.
        assertEquals("HANDLE_UNDEFINED", send("FlutterStoriesView-4", "openWidgetStoryByHandle", mapOf<String, Any>()))
        assertEquals("ID_NOT_DEFINED", send("FlutterStoriesView-4", "openWidgetStoryById", mapOf("id" to "1003")))
        assertEquals("POSITION_NOT_DEFINED", send("FlutterStoriesView-4", "openWidgetStoryByPosition", mapOf("position" to 2.0)))
        assertEquals("NOT_FOUND", send("FlutterStoriesView-4", "openWidgetStoryByHandle", mapOf("handle" to "missing")))
        assertEquals("NOT_FOUND", send("FlutterStoriesView-4", "openWidgetStoryByPosition", mapOf("position" to 500)))
        assertEquals("SUCCESS", send("FlutterStoriesView-4", "openWidgetStoryById", mapOf("id" to 1003)))
        // Opening id 1003 starts the viewer with index 3 in its data bundle.
        assertEquals(3, shadowOf(activity).nextStartedActivity.getBundleExtra("data")!!.getInt("index"))

        assertNull(send("FlutterStoriesView-4", "setConfig", mapOf("segments" to listOf("new"), "lang" to "de")))
        // setConfig replaces the params outright: cid, tier and dir from creation are gone and
        // only lang remains.
        assertEquals(mapOf("lang" to "de"), view.config!!.params)
        assertEquals(listOf("new"), view.config!!.segments.names)

        // without segments the handler throws, and Dart gets an error reply, as from the engine
        var reply: String? = null
        messenger.invokeMethod("FlutterStoriesView-4", "setConfig", mapOf("lang" to "fr"), object : Result {
            override fun success(value: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                // errorDetails holds the stack trace text, whose first line names the exception.
                reply = "$errorCode ${(errorDetails as String).lines().first()}"
            }
            override fun notImplemented() {}
        })
        assertTrue(reply, reply!!.startsWith("error java.lang.NullPointerException: "))
        // The failed call leaves the previous config in place.
        assertEquals(mapOf("lang" to "de"), view.config!!.params)

        // once disposed, the channel no longer reaches the view
        platformView.dispose()
        assertEquals("notImplemented", send("FlutterStoriesView-4", "load"))
    }

    @Test
    fun storyEventsReachDartAndItsReplyDecidesWhetherALinkOpens() {
        // The client is built with EXTERNAL_BROWSER and an empty callback, and it asks Dart
        // through onLinkOpenTriggered before opening anything.
        val client = StoryWebViewClient(activity, LinkOpenMode.EXTERNAL_BROWSER) {}
        client.shouldOverrideUrlLoading(null, "https://shop.example/sale")
        // Dart's reply is handled on the main looper, so the looper is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("url" to "https://shop.example/sale"), sent("onLinkOpenTriggered")!!.arguments)
        // With dartAnswer 0 the link opens as an ACTION_VIEW intent for the same URL.
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://shop.example/sale"), opened.data)

        // With answer 1 Dart is still asked, but no activity is started.
        dartAnswer = 1
        client.shouldOverrideUrlLoading(null, "https://shop.example/other")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, toDart.count { it.method == "onLinkOpenTriggered" })
        assertNull(shadowOf(activity.application).nextStartedActivity)

        // The listener installed by init is used directly, so a story-viewed event can be fired
        // without the viewer UI.
        val listener = CalbedexMeManager.instance.notificationController!!
        val platformView = registry.createView(activity, "com.storifyme/StoriesViewWidget", 5, mapOf("widgetId" to 101)) as StoriesPlatformView
        val view = platformView.getView() as StoriesView
        activity.setContentView(view)
        send("FlutterStoriesView-5", "load")
        // Waits for more than two stories, so that index 2 exists.
        waitFor { view.storiesAdapter.stories.size > 2 }
        listener.onStoryViewed(view.storiesAdapter.stories[2], 2)
        shadowOf(Looper.getMainLooper()).idle()
        val opened2 = sent("onStoryOpened")!!.arguments as Map<*, *>
        assertEquals(2, opened2["index"])
        // The story reaches Dart as a JSON string, and the one at index 2 has the handle story-2.
        assertEquals("story-2", JSONObject(opened2["story"] as String).getString("handle"))
    }

    @Test
    fun aLinkFollowedFromAStoryPageOpensInAnInAppTabOrExternallyPerUrlPresentationBehaviour() {
        // Behaviours 0 and 1 get view ids 20 and 21, so their channels do not clash.
        for (behaviour in listOf(0, 1)) {
            val id = 20 + behaviour
            val params = mapOf("widgetId" to 101, "urlPresentationBehaviour" to behaviour)
            val view = (registry.createView(activity, "com.storifyme/StoriesViewWidget", id, params) as StoriesPlatformView).getView() as StoriesView
            activity.setContentView(view)
            send("FlutterStoriesView-$id", "load")
            waitFor { view.storiesAdapter.stories.isNotEmpty() }
            assertEquals("SUCCESS", send("FlutterStoriesView-$id", "openWidgetStoryByPosition", mapOf("position" to 0)))
            // Starts the viewer from the intent that the SUCCESS reply caused to be recorded.
            val viewer = Robolectric.buildActivity(StoryViewerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            val slider = viewer.sliderFragment!!
            // Waits until a page view shows the slider's current index, and then uses that page's
            // web view.
            waitFor { slider.pageViews.any { it.currentIndex == slider.currentIndex.get() } }
            val page = slider.pageViews.first { it.currentIndex == slider.currentIndex.get() }.webView
            // Calls the page's WebView client directly, as a followed link would.
            shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://shop.example/sale")
            shadowOf(Looper.getMainLooper()).idle()
            val opened = shadowOf(activity.application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(Uri.parse("https://shop.example/sale"), opened.data)
            // Only behaviour 0 opens a custom tab, which is told apart from a plain browser intent
            // by the session extra that CustomTabsIntent adds.
            assertEquals(behaviour == 0, opened.hasExtra(CustomTabsIntent.EXTRA_SESSION))
            // Finishes the viewer before the next pass starts another one.
            viewer.finish()
        }
    }
}
