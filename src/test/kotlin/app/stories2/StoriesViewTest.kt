/*
 * Puts a StoriesView for widget 101 into a FragmentActivity, filled from a local backend that
 * serves a copy of the stub data, and checks layout, paging, cached height, theme overrides,
 * accessibility text, opening the viewer and error handling. setUp points the thumbnails at that
 * backend, so image downloads hit it, and resets the database singleton and the manager so every
 * test starts with an empty cache. Tests change the widget JSON or the theme settings before
 * loadAndWait, because the view reads them when it loads.
 */
package app.stories2

import calbedex.sdk.waitFor
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.SeenEntity
import app.options.ScrollNavigationOptions
import app.story.StorifymePlugin
import app.story.StoryListener
import app.ui.BitmapCache
import backend.BackendStandIn
import calbedex.sdk.CalbedexMeManager
import calbedex.sdk.startBackend
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.db.StorifymeDatabase
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import com.calbedex.android_sdk.ui.view.StoryItem
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import io.flutter.plugin.platform.PlatformViewRegistry
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import java.time.Duration

/** The stories widget in an activity, filled from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoriesViewTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var backend: BackendStandIn
    private lateinit var page: File
    private lateinit var activity: FragmentActivity
    private lateinit var view: StoriesView

    @Before
    fun setUp() {
        // the stand-in's data, with the thumbnails pointing at the stand-in itself
        val data = folder.newFolder()
        File("stubs/backend-data").copyRecursively(data)
        backend = startBackend(data)
        page = File(data, "widgets/acc1/101.json")
        // Every quoted path starting with images/ becomes an absolute URL on the running backend.
        page.writeText(page.readText().replace("\"images/", "\"${backend.baseUrl}images/"))
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // a fresh cache for every test (the database singleton outlives one test's application)
        StorifymeDatabase.instance = null
        // The manager is made for acc1, the account whose widget files are served.
        CalbedexMeManager.instance = CalbedexMeManager(activity.application, "key", "acc1", 1)
        view = StoriesView(activity)
        view.setWidgetId(101)
        activity.setContentView(view)
    }

    @After
    fun tearDown() {
        backend.stop()
    }


    private fun loadAndWait() {
        view.startLoading(1)
        // Both items and laid-out children are awaited, since helpers such as firstCell read child
        // views.
        waitFor { view.storiesAdapter.itemCount > 0 && view.recycler.childCount > 0 }
    }

    /**
     * Child 0 is the first visible cell, a StoryItem.
     */
    private fun firstCell() = view.recycler.getChildAt(0) as StoryItem

    @Test
    fun loadShowsTheStoriesAsACarousel() {
        loadAndWait()
        // The first page holds 50 stories; once loaded, the progress bar is gone.
        assertEquals(50, view.storiesAdapter.itemCount)
        assertEquals(LinearLayoutManager.HORIZONTAL, (view.recycler.layoutManager as LinearLayoutManager).orientation)
        assertEquals(View.GONE, view.requireViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun gridWidgetIsLaidOutInItsColumns() {
        // Changing the type text in the JSON turns the carousel into a vertical grid with 3
        // columns.
        page.writeText(page.readText().replace("\"type\":\"carousel\"", "\"type\":\"grid\",\"grid_columns_count\":3"))
        loadAndWait()
        val grid = view.recycler.layoutManager as GridLayoutManager
        assertEquals(3, grid.spanCount)
        assertEquals(RecyclerView.VERTICAL, grid.orientation)
    }

    @Test
    fun theLoadedHeightIsCachedForTheWidgetsNextView() {
        loadAndWait()
        // The loaded height is stored in the manager's prefs under the widget's key.
        val height = CalbedexMeManager.instance.prefs.getInt("widget-101-height", 0)
        assertTrue(height > 50)
        val next = StoriesView(activity)
        next.setWidgetId(101)
        activity.setContentView(next)
        // Idling lets the new view pick up the cached height, and it does so without loading
        // anything.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(height, next.layoutParams.height)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        loadAndWait()
        // A scroll far past the end reaches the last cell, which asks for page 2.
        view.recycler.scrollBy(100_000, 0)
        // Page 2 adds stories 1050 to 1054, so 50 becomes 55.
        waitFor { view.storiesAdapter.itemCount == 55 }
        assertEquals(1054L, view.storiesAdapter.stories.last().story.id)
    }

    @Test
    fun swipeButtonsAndTheirTalkBackActionsScrollTheCarousel() {
        // The navigation option is set before loading, so the swipe buttons are in place when the
        // cells arrive.
        view.setWidgetScrollNavigationOptions(ScrollNavigationOptions.VERTICAL_CENTERED_CONTROLS)
        loadAndWait()
        val previous = view.requireViewById<View>(R.id.story_previous_container)
        // At offset 0 there is nothing to the left, so only the next button shows.
        assertEquals(View.GONE, previous.visibility)
        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.story_next_container).visibility)
        view.requireViewById<View>(R.id.story_next_button).performClick()
        // Two seconds of idling let the smooth scroll finish before the offset is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(view.recycler.computeHorizontalScrollOffset() > 0)
        assertEquals(View.VISIBLE, previous.visibility)
        // The previous button's accessibility click scrolls back to the start, like a plain click
        // on the next one.
        view.requireViewById<View>(R.id.story_previous_icon).performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, view.recycler.computeHorizontalScrollOffset())
    }

    @Test
    fun reattachedWidgetLoadsItsStoriesAgain() {
        loadAndWait()
        // Swapping the content view detaches the widget and then attaches it again.
        activity.setContentView(View(activity))
        activity.setContentView(view)
        // The name is changed on the backend after the reattach, so the new name shows only if the
        // reattached widget loads again.
        page.writeText(page.readText().replace("\"name\":\"Story 0\"", "\"name\":\"Story zero\""))
        view.startLoading(1)
        waitFor { view.recycler.childCount > 0 && firstCell().tvName.text.toString() == "Story zero" }
    }

    @Test
    fun titleTakesTheConfiguredFont() {
        // The font name set in the theme settings wins when the title is styled after loading.
        view.widgetTheme.themeSettings.widgetTitleFont = "serif"
        loadAndWait()
        assertEquals(Typeface.create("serif", Typeface.NORMAL), view.requireViewById<TextView>(R.id.tvTitle).typeface)
    }

    @Test
    fun cellBoundBeforeAnyThemeShowsItsStory() {
        loadAndWait()
        // The adapter of a new view has no theme applied yet, and binding must still give the cell
        // its story text.
        val fresh = StoriesView(activity).storiesAdapter
        fresh.setStories(view.storiesAdapter.storyIds, view.storiesAdapter.stories, view.storiesAdapter.allStories) {}
        val holder = fresh.onCreateViewHolder(view.recycler, 0)
        fresh.onBindViewHolder(holder, 0)
        // The position in the description counts from 1, so the cell at index 0 reads as story 1
        // of 50.
        assertEquals("Unread, story 1 of 50. Story 0", holder.itemView.contentDescription)
    }

    /** Draws [image] on a canvas that keeps the bounds of each round rect drawn: fill, image, border. */
    private fun roundRects(image: View): List<RectF> {
        val rects = ArrayList<RectF>()
        // This canvas draws nothing; it only records the bounds passed to each drawRoundRect call.
        image.draw(object : Canvas() {
            override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, paint: Paint) {
                rects.add(RectF(l, t, r, b))
            }
        })
        return rects
    }

    @Test
    fun cellImageIsDrawnCentredInsideItsPaddingAndBorder() {
        loadAndWait()
        // story 1 is not live, so it has the configured 2 px border
        val image = (view.recycler.getChildAt(1) as StoryItem).circleImageView
        waitFor { image.drawable != null }
        // Padding is set after the image is ready, so drawing takes it into account.
        image.setPadding(6, 6, 6, 6)
        val rects = roundRects(image)
        assertEquals(2, rects.size)
        for (rect in rects) {
            // Equal margins on both sides mean the rect is centred; with a width of 100 and left
            // 8, right must be 92.
            assertEquals(rect.left, image.width - rect.right, 0.01f)
            assertEquals(rect.top, image.height - rect.bottom, 0.01f)
        }
    }

    @Test
    fun themeOverrideWinsOverTheServerValue() {
        // the server configuration gives item_border_color #FF0000
        view.widgetTheme.themeSettings.storyImageBorderColor = Color.BLUE
        loadAndWait()
        // The theme setting is applied over the border color that came from the server.
        assertEquals(Color.BLUE, (view.recycler.getChildAt(1) as StoryItem).circleImageView.borderColor)
    }

    @Test
    fun cellShowsNameAndSeenState() {
        // A seen row for story 1000 is written before loading, so its cell reads as Read while
        // story 1001 stays Unread.
        runBlocking { CalbedexMeManager.instance.database.storyDao().insertSeen(SeenEntity(1000)) }
        loadAndWait()
        val cell = firstCell()
        assertEquals("Story 0", cell.tvName.text.toString())
        assertTrue(cell.contentDescription.startsWith("Read, story 1 of 50. Story 0"))
        assertTrue((view.recycler.getChildAt(1) as StoryItem).contentDescription.startsWith("Unread"))
        // the thumbnail is downloaded from the stand-in
        waitFor { firstCell().circleImageView.drawable != null }
        // the memory cache counts its thumbnails by their bytes
        val cache = BitmapCache.instance.value.memoryCache
        // The cache's size equals the byte count summed over its bitmaps, so its size is measured
        // in bytes, not in entries.
        assertEquals(cache.snapshot().values.sumOf { it.byteCount }, cache.size())
    }

    @Test
    fun tapOpensTheViewerWithTheBundle() {
        view.widgetTheme.themeSettings.pressAnimationEnabled = false
        loadAndWait()
        firstCell().performClick()
        // The click starts the viewer through the activity, so the test waits for that started
        // intent.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(StoryViewerActivity::class.java.name, intent.component!!.className)
        // The bundle carries the widget, the tapped story with its index, and all 50 story ids in
        // list order.
        val data = intent.getBundleExtra("data")!!
        assertEquals(101L, data.getLong("widgetId"))
        assertEquals(1000L, data.getLong("id"))
        assertEquals(0, data.getInt("index"))
        assertEquals((1000L until 1050L).toList(), data.getLongArray("stories")!!.toList())
    }

    /** Taps story 0, given a deeplink, while Dart answers [reply] to every question; returns what Dart was asked. */
    private fun tapDeeplinkStory(reply: Int): List<String?> {
        // replaceFirst adds the deeplink to story 0 only; the other stories keep their plain
        // handles.
        page.writeText(page.readText().replaceFirst("\"handle\":\"story-0\"", "\"handle\":\"story-0\",\"deeplink\":\"app://promo\""))
        val messenger = BinaryMessenger()
        val plugin = StorifymePlugin()
        plugin.onAttachedToEngine(FlutterPluginBinding(messenger, PlatformViewRegistry()))
        // Story events of the manager now go to the plugin, which sends them to Dart over this
        // messenger.
        CalbedexMeManager.instance.notificationController = StoryListener(plugin, 18)
        val asked = ArrayList<String?>()
        // Every call the plugin makes back is answered with reply, so the tap's outcome depends on
        // it.
        messenger.dartListener = { _, call, result -> asked.add(call.method); result?.success(reply) }
        loadAndWait()
        val image = firstCell().circleImageView
        // A down and an up at the same point, 10 ms apart, make a tap on the thumbnail.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        return asked
    }

    @Test
    fun deeplinkStoryAsksDartAndOpensOnItsDefaultReply() {
        // With reply 0 Dart leaves the story to the SDK, and the viewer opens on story 1000.
        val asked = tapDeeplinkStory(0)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertTrue("onStoryDeeplinkTriggered" in asked)
        assertEquals(1000L, shadowOf(activity).nextStartedActivity.getBundleExtra("data")!!.getLong("id"))
    }

    @Test
    fun deeplinkStoryPresentedByDartIsOnlyMarkedSeen() {
        // With reply 1 no viewer starts, but the story is reported as opened and stored as seen.
        val asked = tapDeeplinkStory(1)
        waitFor { "onStoryOpened" in asked }
        assertNull(shadowOf(activity).nextStartedActivity)
        val repository = view.storyRepository!!
        // The stored items are read with the repository's own tags and published state, the same
        // filter the widget loads with.
        val stored = runBlocking { CalbedexMeManager.instance.database.storyDao().getStoryItems(101, repository.tags(), repository.published().name) }
        assertTrue(stored.first { it.story.id == 1000L }.isSeen)
    }

    @Test
    fun serverErrorShowsTheErrorTextAndRetryFillsTheList() {
        // While failWith holds 500 the backend answers with that status, so the load fails.
        backend.failWith = 500
        view.startLoading(1)
        val error = view.requireViewById<TextView>(R.id.tvErrorMsg)
        waitFor { error.visibility == View.VISIBLE }
        // The list is made invisible, not gone, while the error text shows.
        assertEquals(View.INVISIBLE, view.recycler.visibility)
        backend.failWith = 0
        // Clicking the error text retries; with failWith back at 0 it fills the list and hides the
        // error.
        error.performClick()
        waitFor { view.storiesAdapter.itemCount == 50 }
        assertEquals(View.GONE, error.visibility)
    }
}
