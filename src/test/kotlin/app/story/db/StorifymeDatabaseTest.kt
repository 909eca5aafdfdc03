/*
 * Writes a widget, its configuration, its ads settings, its fonts and its stories to a
 * StorifymeDatabase built by DatabaseBuilder, all inside one Room transaction. It then reads them
 * back through loadTheme and getStoryItems and compares whole entities. story() builds rows that
 * differ only by id-based fields and position, so equal lists mean the same rows in the same
 * order. The database is closed after each test.
 */
package app.story.db

import androidx.room.withTransaction
import org.robolectric.RuntimeEnvironment
import app.ads.AdProvider
import app.ads.AdType
import app.database.DatabaseBuilder
import app.model.AdsConfigEntity
import app.model.ConfigurationEntity
import app.model.FontEntity
import app.model.StoryEntity
import app.model.WidgetEntity
import com.calbedex.android_sdk.db.StorifymeDatabase
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorifymeDatabaseTest {
    /**
     * JUnit creates the class anew for every test, so each test gets its own database.
     */
    private val db: StorifymeDatabase = DatabaseBuilder(RuntimeEnvironment.getApplication(), 1).build()

    @After
    fun close() = db.close()

    /**
     * Rows share widget 7, tag and status; the last argument is the position that orders them.
     */
    private fun story(id: Long, position: Int) = StoryEntity(
        id, 7, "tag", listOf("a", "b"), "PUBLISHED", "h$id", "Story $id", "https://x/$id", null, null, null,
        "thumb$id", null, null, null, null, null, true, Date(1000), Date(2000), AdType.DEFAULT, position
    )

    @Test
    fun widgetAndStoriesSavedInOneTransactionAreReadBack() = runBlocking {
        val widget = WidgetEntity(
            7, "acc", null, true, 5, "#fff", null, "W", false, false, null, true, true, false, "tag", "PUBLISHED",
            "ltr", 2, 2, "Title", Date(3000), null, mapOf("c77" to "https://c77"), 3
        )
        val configuration = ConfigurationEntity(
            7, "#000", 80, 60, 50, "%", 12, "#111", 2, true, 2, "#222", 1, null, 0, 50, null, 1, true, "LIVE", null,
            null, 10, 1, null, 1, true, "NEW", null, null, 2, 10, 4, 1, null, "T", true, 16, null, 2, 4, 4, 8, 1,
            null, 1, null, 0, 0, null, null
        )
        val ads = AdsConfigEntity(7, AdProvider.CUSTOM, 2, 3, 4, true, "Ad", null, null, true, 5, 11, "")
        // Story 99 is stored before the transaction, so the later delete has an old row to drop.
        db.storyDao().insertStories(listOf(story(99, 0)))
        db.withTransaction {
            db.widgetDao().insert(widget)
            db.widgetDao().insert(configuration)
            db.widgetDao().insert(ads)
            db.widgetDao().insertFonts(listOf(FontEntity("title_font", "https://f", "Inter", "400", 7)))
            // Stories 2 and 1 are given in that order, while their positions are 1 and 0.
            db.storyDao().deleteOldStories(7, listOf(story(2, 1), story(1, 0)), "tag", "PUBLISHED")
        }

        val theme = db.widgetDao().loadTheme(7)!!
        assertEquals(widget, theme.widget)
        assertEquals(configuration, theme.configuration)
        assertEquals(ads, theme.ads)
        assertEquals(listOf(FontEntity("title_font", "https://f", "Inter", "400", 7)), theme.fonts)
        // Only stories 1 and 2 remain, so story 99 was deleted, and they come back ordered by
        // position.
        assertEquals(listOf(story(1, 0), story(2, 1)), db.storyDao().getStoryItems(7, "tag", "PUBLISHED").map { it.story })
        // Widget 8 has no rows, so loadTheme returns null.
        assertNull(db.widgetDao().loadTheme(8))
    }
}
