/*
 * Exercises CalbedexMeManager and its repositories against BackendStandIn. Every test starts the
 * backend, clears the database singleton and installs a new manager as CalbedexMeManager.instance.
 * Page loads are driven by collecting a PageLoadCoroutine into a list that begins with LoadStarted
 * and ends in LoadSuccess or LoadFailure. Assertions read the database, the request paths the
 * backend recorded, and the calls forwarded towards Dart. tearDown stops the backend and then
 * closes the database, so neither stays open into the next test.
 */
package calbedex.sdk

import android.os.Looper
import app.ads.AdType
import app.model.PresentationEntity
import app.model.SeenEntity
import app.report.ExceptionReporter
import app.repository.StoriesRepository
import app.repository.TemplatesRepository
import app.story.StorifymePlugin
import app.story.StoryListener
import backend.BackendStandIn
import com.calbedex.android_sdk.db.StorifymeDatabase
import io.flutter.plugin.platform.PlatformViewRegistry
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import model.StoriesPayload
import errors.EndOfPagination
import ads.config.ConfigParser
import app.ads.AdProvider
import monetize.FetchAdsFlow
import monetize.LoadFailure
import monetize.LoadStarted
import monetize.LoadSuccess
import monetize.PageLoadCoroutine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import widget.AdItemList

/** The SDK core's jobs against the backend stand-in serving stubs/backend-data. */
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    private lateinit var backend: BackendStandIn
    private lateinit var manager: CalbedexMeManager

    @Before
    fun setUp() {
        backend = startBackend()
        // Clearing the shared database instance means the manager built next cannot pick up a
        // database left open by an earlier test.
        StorifymeDatabase.instance = null
        manager = CalbedexMeManager(RuntimeEnvironment.getApplication(), "key", "acc1", 1)
        CalbedexMeManager.instance = manager
        // Attaches a TemplatesRepository on the manager's own database, which the base-template
        // test later reads through templateDao.
        manager.templatesRepository = TemplatesRepository(manager.database)
    }

    @After
    fun tearDown() {
        backend.stop()
        manager.database.close()
    }

    /**
     * Collects everything one page load emits into a list, with runBlocking holding the test
     * thread until the flow completes. Widget 101 is the default because its path is the one the
     * first-page test finds in the recorded requests.
     */
    private fun load(page: Int, widgetId: Long = 101) = runBlocking {
        flow { PageLoadCoroutine(page, StoriesRepository(widgetId, null, manager.database)).run(this) }.toList()
    }

    /**
     * Takes the final emission and casts it to LoadSuccess carrying a StoriesPayload, so a failed
     * load ends the test with a ClassCastException.
     */
    private fun payload(results: List<Any>) = (results.last() as LoadSuccess).data as StoriesPayload


    @Test
    fun setUpStoresTheAccountBuildsTheDatabaseOnceAndPicksTheRegionHost() {
        // Saves the redirected host and nulls it, so the region choice shows through in baseUrl:
        // region 2 gives the us host, 3 the dev host and 1, the setUp manager, the bare host.
        val standIn = CalbedexMeManager.backendBaseUrl
        CalbedexMeManager.backendBaseUrl = null
        try {
            val us = CalbedexMeManager(RuntimeEnvironment.getApplication(), "key", "acc2", 2)
            assertTrue(CalbedexMeManager.isSdkInitialized)
            assertEquals("acc2", us.accountId)
            // The second manager reuses the database the first one built, because the singleton
            // was not cleared between them.
            assertSame(manager.database, us.database)
            assertEquals("https://us.storifyme.xyz/", us.baseUrl)
            assertEquals("https://dev.storifyme.xyz/", CalbedexMeManager(RuntimeEnvironment.getApplication(), "k", "a", 3).baseUrl)
            // The setUp manager was built while the host was redirected, yet it reports its region
            // host here, so baseUrl follows the current companion value rather than the value at
            // construction.
            assertEquals("https://storifyme.xyz/", manager.baseUrl)
        } finally {
            // Only the host names are read here; later calls go back to the stand-in.
            CalbedexMeManager.backendBaseUrl = standIn
        }
    }

    @Test
    fun firstPageIsCachedAndReadBackWithTheBackendStopped() {
        val first = load(1)
        // LoadStarted is emitted before any network result.
        assertTrue(first.first() is LoadStarted)
        val page = payload(first)
        // Fifty stories match the size=50 that the request asks for.
        assertEquals(50, page.stories.size)
        assertEquals("Home stories", page.theme!!.widget!!.name)
        // the live label is "in"; the widget sets no new-label position
        assertEquals(listOf(1, 0), page.theme!!.configuration!!.let { listOf(it.itemLiveLabelPosition, it.itemNewLabelPosition) })
        assertEquals(2, page.theme!!.ads!!.startAdsAt)
        assertTrue(page.template!!.hasNext)
        assertTrue(backend.requests.contains("widgets/acc1/widget/custom/101/mobile?page=1&size=50"))

        backend.stop()
        // With the backend stopped, the second load is answered from the cache. It yields just
        // LoadStarted and LoadSuccess, with the same story ids in the same order.
        val cached = load(1)
        assertEquals(2, cached.size)
        assertEquals(page.stories.map { it.story.id }, payload(cached).stories.map { it.story.id })
    }

    @Test
    fun secondPageIsAppendedAndEndsThePaging() {
        load(1)
        // Page 2 is appended to page 1, so the payload holds 50 plus 5 stories, the last with id
        // 1054.
        val page = payload(load(2))
        assertEquals(55, page.stories.size)
        assertEquals(1054L, page.stories.last().story.id)
        assertFalse(page.template!!.hasNext)
        // Once hasNext is false, asking for page 3 ends in LoadFailure with EndOfPagination.
        assertTrue((load(3).last() as LoadFailure).error is EndOfPagination)
    }

    @Test
    fun adItemsAreLoadedForTheWidgetsProvider() {
        // The ads config comes from the first page's theme, so that page has to load first.
        val ads = payload(load(1)).theme!!.ads!!
        val results = runBlocking { flow { FetchAdsFlow(StoriesRepository(101, null, manager.database), ads).collect(this) }.toList() }
        val items = ((results.last() as LoadSuccess).data as AdItemList).ads
        assertEquals(listOf(9001L, 9002L), items.map { it.id })
        assertTrue(items.all { it.adType == AdType.AD })
        assertTrue(backend.requests.contains("monetize/v1/acc1/items?expand=html&provider=STORIFYME"))
    }

    @Test
    fun baseTemplateIsFetchedAndStoredAfterANewPageVersion() {
        load(1)
        // The base template is stored some time after the page load returns, so the DAO is polled
        // rather than read once.
        waitFor { runBlocking { manager.database.templateDao().load() } != null }
        assertTrue(runBlocking { manager.database.templateDao().load() }!!.html.contains("/*** STORY_SLIDES_TEMPLATE ***/"))
    }

    @Test
    fun seenAndPresentationRowsAreReadBackWithTheStories() = runBlocking {
        load(1)
        val repository = StoriesRepository(101, null, manager.database)
        // Story 1001 gets a seen row, 1002 a presentation row and 1000 neither, so each column is
        // checked both set and unset.
        repository.insertSeen(SeenEntity(1001))
        manager.database.presentationDao().insertPresentation(PresentationEntity(1002))
        val stories = repository.loadCachedPage()!!.stories.associateBy { it.story.id }
        assertNotNull(stories[1001]!!.seenAt)
        assertNull(stories[1001]!!.presentationDate)
        assertNotNull(stories[1002]!!.presentationDate)
        assertNull(stories[1000]!!.seenAt)
    }

    @Test
    fun serverErrorReachesTheListenerAsCalbedexMeError() {
        val messenger = BinaryMessenger()
        val toDart = ArrayList<MethodCall>()
        // The Dart side only records the calls the plugin makes and sends no reply.
        messenger.dartListener = { _, call, _ -> toDart.add(call) }
        val plugin = StorifymePlugin()
        plugin.onAttachedToEngine(FlutterPluginBinding(messenger, PlatformViewRegistry()))
        manager.notificationController = StoryListener(plugin, 18)

        // The backend does not serve widget 999, so the load fails.
        val results = load(1, widgetId = 999)
        assertTrue(results.last() is LoadFailure)
        // The failure reaches Dart through a main-thread post, so the looper is idled before
        // toDart is read.
        shadowOf(Looper.getMainLooper()).idle()
        val fail = toDart.single { it.method == "onFail" }.arguments as Map<*, *>
        // onFail carries type 1, objectType 2, the failing widget id as a Long, and the message.
        assertEquals(listOf(1, 2, 999L, "Network error"), listOf(fail["type"], fail["objectType"], fail["objectId"], fail["message"]))
    }

    @Test
    fun exceptionIsReportedToTheTelemetryHost() {
        ExceptionReporter().reportException("boom", RuntimeException("x"), null)
        // The report is sent off the test thread, so the test waits for its request to appear.
        waitFor { backend.requests.any { it.contains("action=exception_log") } }
        // A recorded request has a path and query but no host, so a scheme and host are prefixed
        // only to let Uri parse the query parameters.
        val report = android.net.Uri.parse("http://h/" + backend.requests.single { it.contains("action=exception_log") })
        // The query's account_id names a fixed logger account, while the JSON in data carries the
        // manager's own account.
        assertEquals("_sdk_logger", report.getQueryParameter("account_id"))
        assertEquals("acc1", org.json.JSONObject(report.getQueryParameter("data")!!).getString("account_id"))

        // A reporter built with the Int constructor, under a manager of region 0, keeps the default env.
        CalbedexMeManager.instance = CalbedexMeManager(RuntimeEnvironment.getApplication(), "key", "acc1", 0)
        ExceptionReporter(0).reportException("late", RuntimeException("y"), null)
        // Waits for a second exception_log request, so that last can only pick the report from the
        // region 0 manager.
        waitFor { backend.requests.count { it.contains("action=exception_log") } == 2 }
        val late = android.net.Uri.parse("http://h/" + backend.requests.last { it.contains("action=exception_log") })
        assertEquals("", late.getQueryParameter("env"))
    }

    @Test
    fun widgetParserAppliesTheTypeColumnAndAdDefaultsRules() {
        // The !! makes a null result from widgetParser fail the test at once.
        fun parse(json: String) = ConfigParser.widgetParser(org.json.JSONObject(json))!!
        val base = "\"id\":7,\"name\":\"W\",\"account_id\":\"a\",\"widget_title\":\"T\",\"show_title\":true,\"grid_columns_count\":3"
        val grid = parse("{$base,\"type\":\"grid\",\"experience_type\":\"SHORTS\",\"adsConfig\":{\"provider\":\"OTHER\"}}")
        // The type grid maps to 2, the experience type SHORTS maps to 2, and grid_columns_count
        // keeps its value of 3.
        assertEquals(listOf(2, 2, 3), listOf(grid.type, grid.experienceType, grid.gridColumnsCount))
        assertTrue(grid.additionalProps.isEmpty())
        val ads = grid.adsConfig!!
        assertEquals(AdProvider.CUSTOM, ads.provider)
        // The unknown provider OTHER becomes AdProvider.CUSTOM, and the ad fields left unset take
        // the defaults true, 10 and 12.
        assertEquals(listOf(true, 10, 12), listOf(ads.allowAdSkip, ads.minAutoAdvance, ads.adLabelFontSize))
        val carousel = parse("{$base,\"type\":\"carousel\"}")
        // A carousel with no experience type gets 1 for all three values, and its column count
        // drops from 3 to 1.
        assertEquals(listOf(1, 1, 1), listOf(carousel.type, carousel.experienceType, carousel.gridColumnsCount))
        assertNull(carousel.adsConfig)
    }
}
