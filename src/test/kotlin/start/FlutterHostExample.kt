/*
 * The plugin is attached to the engine first, which gives it the messenger and this view registry,
 * and then to the activity. Only after both are channel calls sent and the widget view created.
 * Replies reach the printing Result in send, while events toward Dart are printed and collected. A
 * poll waits until the view reports both onLoad and size, and then the cached height is requested.
 */
package start

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.story.StorifymePlugin
import calbedex.sdk.CalbedexMeManager
import calbedex.sdk.startBackend
import io.flutter.plugin.platform.PlatformViewRegistry
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel.Result
import java.time.Duration

/**
 * The host's part of a Flutter app, run under Robolectric: an activity, the plugin attached through the engine
 * stand-in, "init" pointed at the backend stand-in, the stories platform view embedded and loaded. Each reply and
 * each event sent to Dart is printed.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {
    @Test
    fun start() {
        val backend = startBackend()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val messenger = BinaryMessenger()
        val events = ArrayList<String?>()
        // Only the method names are kept, for the wait loop below.
        messenger.dartListener = { channel, call, _ ->
            println("event $channel ${call.method} ${call.arguments}")
            events.add(call.method)
        }
        val registry = PlatformViewRegistry()
        val plugin = StorifymePlugin()
        plugin.onAttachedToEngine(FlutterPluginBinding(messenger, registry))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))

        fun send(channel: String, method: String, args: Any?) = messenger.invokeMethod(channel, method, args, object : Result {
            override fun success(value: Any?) = println("reply $method: $value")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("error $method: $errorCode")
            override fun notImplemented() = println("reply $method: not implemented")
        })

        // init points the plugin at account acc1, and it is sent before the view exists.
        send("storifyme_flutter", "init", mapOf("accountId" to "acc1", "apiKey" to "key", "environment" to "eu"))
        send("storifyme_flutter", "getPlatformVersion", null)
        val params = mapOf("widgetId" to 101, "autoLayoutBehaviorType" to 2)
        // The registry knows this view type only because onAttachedToEngine received it. The view
        // id 1 names the view's channel, FlutterStoriesView-1.
        val view = registry.createView(activity, "com.storifyme/StoriesViewWidget", 1, params)
        activity.setContentView(view.getView())
        send("FlutterStoriesView-1", "load", null)
        val deadline = System.currentTimeMillis() + 20_000
        // Loading fetches from the backend off the main thread, so each pass idles the main looper
        // for 100 ms and sleeps 20 ms. After 20 s the loop gives up without failing, since nothing
        // here asserts.
        while (!(events.contains("onLoad") && events.contains("size")) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // This passes the same params as the view, so the height is requested for widget 101.
        send("storifyme_flutter", "getWidgetCachedHeight", params)
        backend.stop()
    }
}
