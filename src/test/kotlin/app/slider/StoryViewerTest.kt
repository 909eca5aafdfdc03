/*
 * Drives the story viewer end to end under Robolectric, as a host page and a user would. setUp
 * copies the backend data into a temporary folder, serves it with startBackend, initialises the
 * plugin over the "storifyme_flutter" channel and puts a StoriesView for widget 101 into a host
 * activity. open() loads the widget, taps its first story and builds StoryViewerActivity from the
 * intent the host started. Tests then post JSON messages to the slider's bridge, press keys or
 * send channel calls. They check the scripts evaluated in the shown page's web view, the database
 * rows, shared caches and the method names the plugin sent back, which are collected in toDart.
 */
package app.slider

import calbedex.sdk.waitFor
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import app.ads.AdType
import app.bridge.StoryPaging
import app.options.PlaybackMode
import app.story.StorifymePlugin
import app.stories2.StoriesView
import app.ui.PreferenceStore
import backend.BackendStandIn
import calbedex.sdk.CalbedexMeManager
import calbedex.sdk.startBackend
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.db.StorifymeDatabase
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import io.flutter.plugin.platform.PlatformViewRegistry
import kotlinx.coroutines.runBlocking
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.time.Duration

/** The story viewer opened from a widget that the backend stand-in filled, driven like a page and a user. */
@RunWith(RobolectricTestRunner::class)
class StoryViewerTest {
    /**
     * Every test gets its own copy of the backend data, so edits to widget files never reach
     * another test.
     */
    @get:Rule
    val data = TemporaryFolder()
    private lateinit var backend: BackendStandIn
    private lateinit var host: FragmentActivity
    private lateinit var widget: StoriesView
    private lateinit var viewer: StoryViewerActivity
    private lateinit var slider: SliderFragment
    /**
     * Messenger the plugin is attached to: send() calls the plugin through it, and its
     * dartListener sees every call the plugin makes back.
     */
    private val messenger = BinaryMessenger()
    /**
     * Names of the methods the plugin sent back, in arrival order; tests wait for a name to appear
     * here instead of checking at once.
     */
    private val toDart = ArrayList<String>()

    @Before
    fun setUp() {
        // Widget 101 of the stand-in's data, with "mark as seen" switched on.
        File("stubs/backend-data").copyRecursively(data.root)
        // The backend serves files from this folder, so changing the copied JSON changes what the
        // widget loads.
        val widgetFile = File(data.root, "widgets/acc1/101.json")
        val json = JSONObject(widgetFile.readText())
        json.getJSONObject("widget").getJSONObject("configuration").put("item_mark_as_seen", true)
        widgetFile.writeText(json.toString())
        backend = startBackend(data.root)
        // StoryPaging's callbacks are shared by all tests, so they are cleared before this test's
        // viewer sets its own.
        StoryPaging.loadMoreStories = null
        StoryPaging.onMoreStoriesLoaded = null
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // a manager of another account, so that init builds a fresh one (and database) for acc1
        CalbedexMeManager.instance = CalbedexMeManager(host.application, "key", "none", 1)
        // With the singleton dropped and the file deleted, init opens an empty database, so seen
        // rows and templates start empty in every test.
        StorifymeDatabase.instance = null
        host.deleteDatabase("storifyme.db")
        // Only the method name is recorded; the call's arguments and result are ignored.
        messenger.dartListener = { _, call, _ -> toDart.add(call.method!!) }
        val plugin = StorifymePlugin()
        // The plugin is attached to the messenger and to the host activity before "init" is sent,
        // so the channel and an activity are both in place when init runs.
        plugin.onAttachedToEngine(FlutterPluginBinding(messenger, PlatformViewRegistry()))
        plugin.onAttachedToActivity(ActivityPluginBinding(host))
        send("init", mapOf("accountId" to "acc1", "apiKey" to "key", "environment" to "eu"))
        // The widget is created after init, so it sees the manager that init made for acc1.
        widget = StoriesView(host)
        widget.setWidgetId(101)
        host.setContentView(widget)
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    /**
     * Calls a plugin method on the channel. A success value is ignored, while an error or
     * notImplemented reply throws an AssertionError, so a failing or unknown call fails the test
     * at once.
     */
    private fun send(method: String, args: Any? = null) = messenger.invokeMethod("storifyme_flutter", method, args, object : Result {
        override fun success(value: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = throw AssertionError(errorCode)
        override fun notImplemented() = throw AssertionError(method)
    })


    /** Loads the widget, taps its first story and waits until the viewer shows its page. */
    private fun open() {
        // Only the first open() in a test loads the widget; a second open() reuses the adapter's
        // stories and whatever template the database still holds.
        if (widget.storiesAdapter.itemCount == 0) {
            widget.startLoading(1)
            // the page loads, then the base template and the widget's ads are fetched
            waitFor { widget.adsConfig != null && runBlocking { database().templateDao().load() } != null }
        }
        // openStoryViewer only starts an intent from the host; Robolectric does not launch it, so
        // the viewer is built from that intent by hand.
        widget.openStoryViewer(widget.storiesAdapter.stories[0], 0)
        viewer = Robolectric.buildActivity(StoryViewerActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        slider = viewer.sliderFragment!!
        // The page counts as shown once its web view has loaded either a plain URL or HTML with a
        // base URL, the two ways the viewer loads a story.
        waitFor { current()?.let { shadowOf(it.webView).lastLoadedUrl != null || shadowOf(it.webView).lastLoadDataWithBaseURL != null } == true }
    }

    /**
     * Read at each call, since init replaced the manager built in setUp with a new one.
     */
    private fun database() = CalbedexMeManager.instance.database

    /**
     * The StoryFragment whose index equals the slider's current index; null while that page's
     * fragment does not exist yet.
     */
    private fun current() = slider.pageViews.firstOrNull { it.currentIndex == slider.currentIndex.get() }

    /**
     * For HTML loads the base URL holds the story address and its query, so it is taken before
     * lastLoadedUrl.
     */
    private fun loadedUrl(page: StoryFragment = current()!!): String =
        shadowOf(page.webView).let { it.lastLoadDataWithBaseURL?.baseUrl ?: it.lastLoadedUrl }

    private fun lastScript(page: StoryFragment? = current()) = shadowOf(page!!.webView).lastEvaluatedJavascript

    /** What a story page sends through window.Android. */
    private fun fromPage(message: String) {
        // The message goes straight to the bridge; idling the main looper then runs whatever it
        // posted, so the next assertion sees the result.
        slider.bridge.postMessage(message)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun key(code: Int) {
        // A down and an up are sent, so handlers that act on either action see one whole key
        // press.
        viewer.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        viewer.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * True only for exactly one row, so a duplicate seen row also fails the check.
     */
    private fun seenRow(storyId: Long) = database().openHelper.readableDatabase
        .query("SELECT * FROM seen WHERE storyId = ?", arrayOf<Any?>(storyId)).use { it.count == 1 }

    @Test
    fun opensOnTheTappedStoryPagesToTheNextRecordsItSeenAndClosesOnEsc() {
        open()
        assertEquals(ViewPager2.ORIENTATION_HORIZONTAL, slider.viewPager2.orientation)
        // the widget's stories plus the two STORIFYME ads at 2 and 5
        assertEquals(widget.storiesAdapter.itemCount + 2, slider.viewPager2.adapter!!.itemCount)
        // Items 0 and 1 are stories 1000 and 1001, and the first ad follows them at index 2.
        assertEquals(listOf(1000L, 1001L), slider.sliderAdapter.items.take(2).map { it.story.id })
        assertEquals(AdType.AD, slider.sliderAdapter.items[2].story.storyType)
        val first = current()!!
        fromPage("""{"event":"OPEN_NEXT_STORY"}""")
        // Both the slider's story id and the shown fragment's story are awaited, since the page
        // change and the fragment update settle separately.
        waitFor { slider.currentStoryId == 1001L && current()?.storyParams?.story?.id == 1001L }
        // the page left behind is paused and takes no input
        assertFalse(first.webView.isEnabled)
        fromPage("""{"event":"STORY_SEEN","story":1001}""")
        // Recording the story as seen both writes the seen row and reports onStoryOpened to Dart.
        waitFor { seenRow(1001) && "onStoryOpened" in toDart }
        assertNotNull(StoryCache.stories.first { it.story.id == 1001L }.seenAt)
        // An analytics event is forwarded to Dart as onEvent and stamps the cached story's
        // presentationDate.
        fromPage("""{"event":"STORY_ANALYTICS_EVENT","data":{"action":"story_started","story_id":1001}}""")
        waitFor { "onEvent" in toDart && StoryCache.stories.first { it.story.id == 1001L }.presentationDate != null }
        key(KeyEvent.KEYCODE_ESCAPE)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun aFailedAdMovesOnAfterTheWidgetsMinAutoAdvanceUnlessTheViewerClosed() {
        open()
        // Two moves forward go from index 0 through 1 to the ad at index 2.
        fromPage("""{"event":"OPEN_NEXT_STORY"}""")
        fromPage("""{"event":"OPEN_NEXT_STORY"}""")
        waitFor { current()?.storyParams?.story?.storyType == AdType.AD }
        fromPage("""{"event":"AD_FAILED"}""")
        // the widget's minAutoAdvance is 5 seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertEquals(2, slider.currentIndex.get())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(3, slider.currentIndex.get())

        // Back on the ad at index 2, the ad fails again but Escape finishes the viewer; 6 s of
        // idling, past the 5 s delay, shows that no advance follows.
        fromPage("""{"event":"OPEN_PREV_STORY"}""")
        fromPage("""{"event":"AD_FAILED"}""")
        key(KeyEvent.KEYCODE_ESCAPE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(2, slider.currentIndex.get())
    }

    @Test
    fun pageLoadsTheStoryUrlOrTheFilledTemplateAndResumesAtTheLastSlide() {
        // The playback mode is set on the widget before open(), so the viewer builds its page
        // parameters with it.
        widget.setPlaybackOptions(PlaybackMode.ALWAYS_RESUME_STORY_WHERE_STOPPED)
        open()
        val page = shadowOf(current()!!.webView).lastLoadDataWithBaseURL
        // Start and end of the base URL are checked on their own, because this test does not fix
        // the query parameters between them.
        assertTrue(page.baseUrl, page.baseUrl.startsWith("stories/acc1/story-0&platform=android&pause_story=true&"))
        assertTrue(page.baseUrl, page.baseUrl.endsWith("&version=2.4.11&show_tutorial=true"))
        // The stored template is filled with the story's slides, which ends up inside the story
        // div.
        assertTrue(page.data, page.data.contains("<div id=\"story\"><div class=\"slide\">0</div></div>"))
        // The page reports slide 3 of 4 for story 1000, so the tracker saves slide 3 before Escape
        // closes the viewer.
        fromPage("""{"event":"STORY_SLIDE_OPEN","story":1000,"data":{"current":3,"total":4}}""")
        key(KeyEvent.KEYCODE_ESCAPE)
        // without a stored template the page loads the story URL, at the saved slide
        database().openHelper.writableDatabase.execSQL("DELETE FROM templates")
        open()
        val url = shadowOf(current()!!.webView).lastLoadedUrl
        // page=3 in the plain URL shows the resume mode carried the saved slide over to the next
        // opening of the viewer.
        assertTrue(url, url.contains("&page=3&version=2.4.11"))
    }

    @Test
    fun restartModesOpenTheFirstSlideOnEveryOpenResumeModeTheSavedOne() {
        // The tracker is a single shared instance, so slides saved here stay until loadWidget
        // resets them.
        val tracker = StoryPageTracker.INSTANCE
        tracker.loadWidget(101, PlaybackMode.RESTART_STORIES_WHEN_OPEN)
        assertEquals("page=1", tracker.getPageParam(1000))
        tracker.saveSlide(3, 1000)
        assertEquals("page=3", tracker.getPageParam(1000))
        // Loading the widget again in a restart mode drops the saved slide 3 and goes back to
        // page=1.
        tracker.loadWidget(101, PlaybackMode.RESTART_STORIES_WHEN_OPEN)
        assertEquals("page=1", tracker.getPageParam(1000))
        tracker.saveSlide(3, 1000)
        // In the resume mode the slide saved just before survives loadWidget, so page=3 comes
        // back.
        tracker.loadWidget(101, PlaybackMode.ALWAYS_RESUME_STORY_WHERE_STOPPED)
        assertEquals("page=3", tracker.getPageParam(1000))
    }

    @Test
    fun bridgeEventsReachTheViewerThePagesAndDart() {
        open()
        val page = current()!!
        // STORAGE_SET writes to PreferenceStore, STORAGE_GET sends the value back to the page
        // through passStorageValue, and STORAGE_CLEAR leaves the text "null" under the key.
        fromPage("""{"event":"STORAGE_SET","data":{"key":"quiz","value":"b"}}""")
        assertEquals("b", PreferenceStore.getString("quiz"))
        fromPage("""{"event":"STORAGE_GET","data":{"key":"quiz","storyId":1000}}""")
        assertEquals("window.storifyme.helpers.passStorageValue('quiz', 'b')", lastScript(page))
        fromPage("""{"event":"STORAGE_CLEAR","data":{"key":"quiz"}}""")
        assertEquals("null", PreferenceStore.getString("quiz"))
        fromPage("""{"event":"STORY_LOADED"}""")
        assertEquals("window.storifyme.helpers.playStorySound(true)", lastScript(page))
        // onPageFinished is called by hand, because the Robolectric web view never finishes a
        // load; the viewer then resumes the story and shows its controls.
        page.customWebViewClient.onPageFinished(page.webView, null)
        assertEquals("window.storifyme.helpers.resumeStoryAndShowControls()", lastScript(page))
        fromPage("""{"event":"STORY_ACTION","data":{"type":"SHARE_STORY","data":{"url":"https://s/1"}}}""")
        // Sharing starts a chooser, so the shared intent, holding the URL as EXTRA_TEXT, sits
        // inside it as EXTRA_INTENT.
        val share = shadowOf(viewer).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals("https://s/1", share.getStringExtra(android.content.Intent.EXTRA_TEXT))
        fromPage("""{"event":"PREVENT_SWIPE_ACTION","data":{"value":true}}""")
        // PREVENT_SWIPE_ACTION with true turns off swiping between pages.
        assertFalse(slider.viewPager2.isUserInputEnabled)
        fromPage("""{"event":"SHOPPING_EVENT","data":{"type":"add_to_cart","product":"p1"}}""")
        fromPage("""{"event":"STORY_ACTION","data":{"type":"OPEN_LINK","url":"u"}}""")
        fromPage("""{"event":"AD_LOADED"}""")
        // Shopping, link and ad-loaded events each reach Dart as their own method.
        assertTrue(toDart.containsAll(listOf("onShopping", "onAction", "onAdDisplayed")))
        fromPage("""{"event":"STORY_CLOSED","widget":101,"story":1000}""")
        waitFor { "onStoryClosed" in toDart }
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun keysDriveTheShownPageAndADragClosesTheViewer() {
        open()
        val page = current()!!
        // Right arrow, space and M map to next slide, pause and muting the sound in the shown
        // page.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("window.storifyme.helpers.openNextSlide()", lastScript(page))
        key(KeyEvent.KEYCODE_SPACE)
        assertEquals("window.storifyme.helpers.pauseStory()", lastScript(page))
        key(KeyEvent.KEYCODE_M)
        assertEquals("window.storifyme.helpers.playStorySound(false)", lastScript(page))
        // The first page drags right: the page follows, pausing it, and a long drag closes the viewer.
        val time = SystemClock.uptimeMillis()
        // Down at x 40, then moves to 200 and 260, which is a rightward drag of 220 px on the
        // first page.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 260f)) {
            page.webView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 300f, 0))
        }
        // The web view is moved along with the finger, and the pager stops taking input while the
        // drag lasts.
        assertTrue(page.webView.translationX > 0f)
        assertFalse(slider.viewPager2.isUserInputEnabled)
        // Lifting the finger after that long drag closes the viewer.
        page.webView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 260f, 300f, 0))
        waitFor { "onStoryClosed" in toDart }
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun onAShortsWidgetsFirstPageADragKeepsItsMovesFromTheWebView() {
        val widgetFile = File(data.root, "widgets/acc1/101.json")
        // The widget's experience type becomes SHORTS before it loads, since the backend serves
        // the edited file.
        widgetFile.writeText(JSONObject(widgetFile.readText()).apply { getJSONObject("widget").put("experience_type", "SHORTS") }.toString())
        open()
        val page = current()!!
        // the listener answers true, so the web view doesn't scroll along
        val listener = ReflectionHelpers.getField<View.OnTouchListener>(ReflectionHelpers.getField(page.webView, "mListenerInfo"), "mOnTouchListener")
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, y: Float) = MotionEvent.obtain(time, time, action, x, y, 0)
        // Two gestures from (40, 300): 200 px straight down and 160 px to the right; the move of
        // each must be consumed, and a cancel ends it before the next.
        for ((from, to) in listOf((40f to 300f) to (40f to 500f), (40f to 300f) to (200f to 300f))) {
            listener.onTouch(page.webView, touch(MotionEvent.ACTION_DOWN, from.first, from.second))
            assertTrue(listener.onTouch(page.webView, touch(MotionEvent.ACTION_MOVE, to.first, to.second)))
            listener.onTouch(page.webView, touch(MotionEvent.ACTION_CANCEL, to.first, to.second))
        }
    }

    @Test
    fun hostPlaybackCallsReachTheShownPage() {
        open()
        val page = current()!!
        // controlsVisibility 1 pauses with the controls hidden, and mode 2 resumes with the
        // controls shown and the argument false.
        send("pausePlayback", mapOf("controlsVisibility" to 1))
        assertEquals("window.storifyme.helpers.pauseStoryAndHideControls()", lastScript(page))
        send("resumePlayback", mapOf("mode" to 2))
        assertEquals("window.storifyme.helpers.resumeStoryAndShowControls(false)", lastScript(page))
        send("showNotification", mapOf("title" to "Sale", "message" to "It's on", "duration" to 2.5))
        // The apostrophe in the message is escaped with a backslash so the single-quoted script
        // argument stays whole; the duration goes through as the number 2.5.
        assertEquals("window.storifyme.helpers.showNotification('Sale', 'It\\'s on', 2.5)", lastScript(page))
        send("closePlayback")
        waitFor { "onStoryClosed" in toDart }
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun theViewerStillClosesFromTheHostWhileItsViewIsDestroyed() {
        open()
        // The fragment outlives its view, as it does on a back stack; what onCreate registered stays.
        viewer.supportFragmentManager.beginTransaction().detach(slider).commitNow()
        // closePlayback must still finish the viewer although the fragment has no view.
        send("closePlayback")
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun twoPagesBeforeTheEndTheNextWidgetPageIsAppended() {
        open()
        // 50 stories plus two ads make 52 items, indices 0 to 51, so index 49 is two before the
        // last item.
        slider.viewPager2.setCurrentItem(49, false)
        // 57 is the 55 stories of pages 1 and 2 plus the same two ads, ending with story 1054.
        waitFor { slider.viewPager2.adapter!!.itemCount == 57 }
        assertTrue(backend.requests.any { it.contains("/mobile?page=2&") })
        assertEquals(1054L, slider.sliderAdapter.items.last().story.id)
    }

    @Test
    fun tutorialShowsOnceAndTalkBackUsesTheButtonsAndTheAnnouncer() {
        open()
        // The tutorial flag is only in the URL of the first opening, and PreferenceStore then
        // records it as presented.
        assertTrue(loadedUrl().endsWith("&show_tutorial=true"))
        assertEquals("presented", PreferenceStore.getString("TUTORIAL_PRESENTED"))
        key(KeyEvent.KEYCODE_ESCAPE)
        // An enabled accessibility service with the TalkBack component is registered, so the next
        // viewer runs in accessibility mode.
        val talkBack = AccessibilityServiceInfo()
        talkBack.setComponentName(ComponentName("com.google.android.marvin.talkback", "com.google.android.marvin.talkback.TalkBackService"))
        val manager = host.getSystemService(AccessibilityManager::class.java)
        shadowOf(manager).setEnabled(true)
        shadowOf(manager).setEnabledAccessibilityServiceList(listOf(talkBack))
        open()
        // The second URL ends with the accessibility flag and no longer asks for the tutorial.
        assertTrue(loadedUrl(), loadedUrl().endsWith("&accessibility_mode=true&version=2.4.11"))
        fromPage("""{"event":"STORY_SLIDE_OPEN","story":1000,"data":{"current":1,"total":3}}""")
        val root = current()!!.requireView()
        // The announcer combines the widget title, the story name and the slide position reported
        // by the page.
        assertEquals("Quick stories, Story 0, slide 1 of 3", root.findViewById<View>(R.id.story_slide_announcer)!!.contentDescription)
        // On slide 1 there is no previous slide, so only the next control is visible.
        assertEquals(View.GONE, root.findViewById<View>(R.id.story_previous_container)!!.visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.story_next_container)!!.visibility)
        val next = root.findViewById<View>(R.id.story_next_button)!!
        assertEquals("Next slide", next.contentDescription)
        // An accessibility click on the next button runs the same script as the right arrow key.
        next.performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK, null)
        assertEquals("window.storifyme.helpers.openNextSlide()", lastScript())
    }
}
