/*
 * Sends each method of the plugin channel through the test messenger and checks its reply and side
 * effects. Reply keeps the outcome: a success value, or an error code or notImplemented in error.
 * attach clears the database singleton and attaches one plugin to the engine and to a fresh
 * activity, and init then sets up a manager for an account unique to the test.
 */
package flutter

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.story.StorifymePlugin
import app.ui.PreferenceStore
import calbedex.sdk.CalbedexMeManager
import calbedex.sdk.ControlsCallbackProxy
import com.calbedex.android_sdk.db.StorifymeDatabase
import com.calbedex.android_sdk.ui.slider.CalbedexMeHandlerActivity
import io.flutter.plugin.platform.PlatformViewRegistry
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel.Result

/** Each job of the "storifyme_flutter" channel, sent the way the Flutter engine sends it. */
@RunWith(RobolectricTestRunner::class)
class StorifymePluginTest {
    class Reply : Result {
        var value: Any? = null
        var error: String? = null
        override fun success(value: Any?) { this.value = value }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode }
        override fun notImplemented() { error = "notImplemented" }
    }

    private lateinit var activity: FragmentActivity
    private val messenger = BinaryMessenger()
    private val registry = PlatformViewRegistry()
    private val plugin = StorifymePlugin()

    @Before
    fun attach() {
        StorifymeDatabase.instance = null
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        plugin.onAttachedToEngine(FlutterPluginBinding(messenger, registry))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    /**
     * Returns the Reply as soon as invokeMethod returns, so a handler that answers later leaves
     * both fields null.
     */
    private fun send(method: String, args: Any? = null) =
        Reply().also { messenger.invokeMethod("storifyme_flutter", method, args, it) }

    /** A fresh account per test, so the first init of each test builds a new manager. */
    private val account = "acc-${System.nanoTime()}"

    /**
     * The environment us is what makes regionType 2 in the first test.
     */
    private fun init(accountId: String = account) =
        send("init", mapOf("accountId" to accountId, "apiKey" to "key", "environment" to "us"))

    @Test
    fun initSetsUpTheManagerAndKeepsItForTheSameAccount() {
        // A successful init replies null.
        assertNull(init().value)
        val manager = CalbedexMeManager.instance
        assertEquals(2, manager.regionType)
        assertTrue(manager.playbackController is ControlsCallbackProxy)
        assertSame(plugin, manager.notificationController!!.plugin)
        // A second init for the same account keeps the manager, while a different account replaces
        // it.
        init()
        assertSame(manager, CalbedexMeManager.instance)
        init("$account-2")
        assertNotSame(manager, CalbedexMeManager.instance)
    }

    @Test
    fun disableInitialOnboardingStoresTutorialPresented() {
        init()
        assertNull(send("disableInitialOnboarding").error)
        assertEquals("presented", PreferenceStore.getString("TUTORIAL_PRESENTED"))
    }

    @Test
    fun platformVersionAndCachedWidgetHeight() {
        assertEquals("Android 15", send("getPlatformVersion").value)
        // Commits a height for widget 7 at once, so the plugin can read it on the next call.
        activity.getSharedPreferences("storifyme-settings", 0).edit().putInt("flutter_grid_widget_height_7", 240).commit()
        // The stored Int 240 comes back as the Double 240.0 for autoLayoutBehaviorType 3, while
        // type 0 gets null.
        assertEquals(240.0, send("getWidgetCachedHeight", mapOf("widgetId" to 7, "autoLayoutBehaviorType" to 3)).value)
        assertNull(send("getWidgetCachedHeight", mapOf("widgetId" to 7, "autoLayoutBehaviorType" to 0)).value)
    }

    @Test
    fun openStoryByHandleStartsThePreviewActivity() {
        init()
        assertNull(send("openStoryByHandle", mapOf("handle" to "summer-sale")).error)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CalbedexMeHandlerActivity::class.java.name, started.component!!.className)
        assertEquals("summer-sale", started.getStringExtra("handle"))
    }

    @Test
    fun playbackCallsReachTheOpenPreview() {
        init()
        val intent = Intent(activity, CalbedexMeHandlerActivity::class.java).putExtra("handle", "story-0")
        // Playback calls are routed to this running preview activity and its web view.
        val preview = Robolectric.buildActivity(CalbedexMeHandlerActivity::class.java, intent).setup().get()
        // controlsVisibility 1 selects the pause-and-hide helper, and mode 2 selects
        // resume-and-show.
        send("pausePlayback", mapOf("controlsVisibility" to 1))
        assertEquals("window.storifyme.helpers.pauseStoryAndHideControls()", shadowOf(preview.webView).lastEvaluatedJavascript)
        send("resumePlayback", mapOf("mode" to 2))
        assertEquals("window.storifyme.helpers.resumeStoryAndShowControls()", shadowOf(preview.webView).lastEvaluatedJavascript)
        // Passing a String where an Int is read puts ClassCastException into the reply's error
        // code.
        assertTrue(send("pausePlayback", mapOf("controlsVisibility" to "1")).error!!.contains("ClassCastException"))
        send("closePlayback")
        // closePlayback finishes the preview.
        assertTrue(preview.isFinishing)
    }

    @Test
    fun showNotificationWithoutTitleRepliesError() {
        init()
        // With no title given, the reply's error code contains NullPointerException.
        assertTrue(send("showNotification", mapOf("message" to "m", "duration" to 2.0)).error!!.contains("NullPointerException"))
    }
}
