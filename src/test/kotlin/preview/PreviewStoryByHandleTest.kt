/*
 * Tests launching a story preview by handle and CalbedexMeHandlerActivity, which loads the story
 * page from a local backend in a WebView. Each test starts the backend, resets the cached database
 * and installs a fresh CalbedexMeManager for account acc1. Messages posted to the WebView's
 * "Android" interface fill the seen and presentation tables and record the slide position.
 * Lifecycle and host playback calls turn into JavaScript run in the page.
 */
package preview

import android.app.Activity
import android.content.Intent
import android.os.Looper
import backend.BackendStandIn
import calbedex.sdk.CalbedexMeManager
import calbedex.sdk.startBackend
import calbedex.sdk.ControlsCallbackProxy
import com.calbedex.android_sdk.PreviewStoryByHandleLauncher
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.db.StorifymeDatabase
import com.calbedex.android_sdk.ui.slider.CalbedexMeHandlerActivity
import app.params.QueryParams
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

@RunWith(RobolectricTestRunner::class)
class PreviewStoryByHandleTest {
    private lateinit var backend: BackendStandIn
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        backend = startBackend()
        // Cleared so that each test opens its own database instead of one left from an earlier
        // test.
        StorifymeDatabase.instance = null
        // what the plugin's "init" does
        CalbedexMeManager.instance = CalbedexMeManager(host.applicationContext, "key", "acc1", 1)
        CalbedexMeManager.instance.playbackController = ControlsCallbackProxy()
    }

    @After
    fun tearDown() {
        StorifymeDatabase.instance?.close()
        backend.stop()
    }

    private fun sdkNotSetUp() =
        CalbedexMeManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    private fun launchIntent(handle: String = "story-0"): Intent {
        PreviewStoryByHandleLauncher.INSTANCE.launch(host, handle, QueryParams().apply { params["lang"] = "en" })
        // Takes the intent off the host's queue of started activities so that it can be given to
        // the activity under test.
        return shadowOf(host).nextStartedActivity
    }

    private fun open() = Robolectric.buildActivity(CalbedexMeHandlerActivity::class.java, launchIntent()).setup()

    private fun CalbedexMeHandlerActivity.bridge(message: String) {
        (shadowOf(webView).getJavascriptInterface("Android") as app.slider.StoryBridge).postMessage(message)
        // Runs whatever postMessage posted to the main looper before the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The bridge writes to the database off the main thread, so this polls for up to 5 s, idling
     * the main looper and sleeping 20 ms between queries. On timeout it returns an empty list and
     * the caller's assertion fails.
     */
    private fun rows(table: String): List<Long> {
        val found = ArrayList<Long>()
        val deadline = System.currentTimeMillis() + 5000
        while (found.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            CalbedexMeManager.instance.database.openHelper.readableDatabase.query("SELECT storyId FROM $table").use {
                while (it.moveToNext()) found.add(it.getLong(0))
            }
            if (found.isEmpty()) Thread.sleep(20)
        }
        return found
    }

    @Test
    fun launchBeforeSdkSetUpStartsNothing() {
        sdkNotSetUp()
        PreviewStoryByHandleLauncher.INSTANCE.launch(host, "story-0")
        // Without a manager, the launcher returns before starting anything.
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun launchStartsTheActivityWithHandleQueryAndAnimation() {
        PreviewStoryByHandleLauncher.INSTANCE.launch(host, "story-0", QueryParams().apply { params["lang"] = "en" })
        // The activity is recorded as started for a result, and its options bundle holds the enter
        // and exit animations.
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(CalbedexMeHandlerActivity::class.java.name, started.intent.component!!.className)
        assertEquals("story-0", started.intent.getStringExtra("handle"))
        assertEquals("lang=en", started.intent.getStringExtra("query_params"))
        assertEquals(R.anim.sdk_story_slider_slide_in_right, started.options.getInt("android:activity.animEnterRes"))
        assertEquals(R.anim.nothing, started.options.getInt("android:activity.animExitRes"))
    }

    @Test
    fun activityLoadsTheStoryPageOfTheBackend() {
        val activity = open().get()
        // acc1 comes from the manager built in setUp. A fresh open adds show_tutorial=true, and
        // the launch's lang=en goes last.
        assertEquals("${backend.baseUrl}stories/acc1/story-0?platform=android&version=2.4.11&show_tutorial=true&lang=en",
            shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun seenAndStartedStoriesAreStored() {
        val activity = open().get()
        activity.bridge("""{"event":"STORY_SEEN","story":1000}""")
        activity.bridge("""{"event":"STORY_ANALYTICS_EVENT","data":{"action":"story_started","story_id":1001}}""")
        assertEquals(listOf(1000L), rows("seen"))
        assertEquals(listOf(1001L), rows("presentation"))
    }

    @Test
    fun newIntentReloadsFromTheLastSlideShown() {
        val controller = open()
        controller.get().bridge("""{"event":"STORY_SLIDE_OPEN","data":{"current":3,"total":5}}""")
        controller.newIntent(launchIntent())
        // After slide 3 of 5, the reload carries page=3 in place of show_tutorial.
        assertEquals("${backend.baseUrl}stories/acc1/story-0?platform=android&version=2.4.11&page=3&lang=en",
            shadowOf(controller.get().webView).lastLoadedUrl)
    }

    @Test
    fun backFromTheStoryFinishes() {
        val activity = open().get()
        activity.bridge("""{"event":"OPEN_NEXT_STORY"}""")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playbackFollowsLifecycleAndHostController() {
        val controller = open()
        val webView = shadowOf(controller.get().webView)
        controller.pause()
        // lastEvaluatedJavascript keeps only the latest script, so each check must directly follow
        // its own call.
        assertEquals("window.storifyme.helpers.pauseStory()", webView.lastEvaluatedJavascript)
        controller.resume()
        assertEquals("window.storifyme.helpers.resumeStoryAndShowControls()", webView.lastEvaluatedJavascript)
        val playback = CalbedexMeManager.instance.playbackController
        // Host calls differ from lifecycle calls: pause also hides controls, and resume passes
        // true.
        playback.pause(1)
        assertEquals("window.storifyme.helpers.pauseStoryAndHideControls()", webView.lastEvaluatedJavascript)
        playback.resume(1)
        assertEquals("window.storifyme.helpers.resumeStoryAndShowControls(true)", webView.lastEvaluatedJavascript)
        playback.close()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun withoutSdkTheActivityClosesCleanly() {
        // The intent is built while the manager exists, since the launcher starts nothing without
        // one. Only then is the manager removed.
        val intent = launchIntent()
        sdkNotSetUp()
        val controller = Robolectric.buildActivity(CalbedexMeHandlerActivity::class.java, intent).create()
        // create alone is enough for the activity to finish when there is no manager, and the
        // destroy afterwards must not throw.
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }
}
