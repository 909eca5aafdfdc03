/*
 * loadCachedPage serves the first page from the Room cache, appendPage adds later pages, and
 * saveWidget replaces the whole first page. Each story row is written under the widget id, tags()
 * and published().name, and reads pass the same three values. Writes and reads therefore have to
 * agree on the segment list and content type.
 */
package app.repository

import ads.config.NetworkConfig
import app.calbedex.sync.ListDeleter
import app.calbedex.sync.StoryCacheCleaner
import app.model.AdsConfigEntity
import app.model.ConfigurationEntity
import app.model.FontEntity
import app.model.SeenEntity
import app.model.StoryEntity
import app.model.WidgetBaseTemplateEntity
import app.model.WidgetEntity
import app.params.QueryParams
import com.calbedex.android_sdk.db.StorifymeDatabase
import model.StoriesPayload
import parser.WidgetPage

/**
 * A widget's stories: the backend client (networkConfig) and the Room cache, keyed by the widget id,
 * the segment tags and the content type.
 */
class StoriesRepository(val id: Long?, val config: QueryParams?, val database: StorifymeDatabase) {

    enum class ContentType { ALL }

    /**
     * Created on first use only, so building a repository creates no network client.
     */
    val networkConfig by lazy { NetworkConfig() }

    /**
     * Segment names joined by commas, e.g. [sports, news] gives "sports,news"; no config or no
     * segments gives "".
     */
    fun tags(): String = config?.segments?.names?.joinToString(",").orEmpty()

    /**
     * Always ALL, so rows and queries carry the name "ALL".
     */
    fun published() = ContentType.ALL

    suspend fun insertSeen(seen: SeenEntity) = database.storyDao().insertSeen(seen)

    /**
     * The cached first pages, or null when no widget row is stored.
     */
    suspend fun loadCachedPage(): StoriesPayload? {
        // Without a widget id there is nothing to look up.
        val widgetId = id ?: return null
        val theme = database.widgetDao().loadTheme(widgetId) ?: return null
        // Queried with the same tags and content-type values that appendPage writes.
        val stories = database.storyDao().getStoryItems(widgetId, tags(), published().name)
        return StoriesPayload(theme, stories, database.widgetBaseTemplateDao().load())
    }

    /**
     * Stores a later page's stories and meta; false when the page has no stories.
     */
    suspend fun appendPage(page: WidgetPage?): Boolean {
        val stories = page?.stories.orEmpty()
        // A null or empty page stops here, before any database write.
        if (stories.isEmpty()) return false
        val widgetId = id ?: return false
        // Page meta, when present, is stored before the stories.
        page?.meta?.let {
            database.widgetBaseTemplateDao().insert(WidgetBaseTemplateEntity(it.mode, it.baseWidgetJsUrl, it.baseTemplateLastHash, it.hasNext))
        }
        // Each page story becomes a StoryEntity under this widget's key; a missing original or
        // resized poster is stored as an empty string.
        ListDeleter(this, ArrayList(stories.map {
            StoryEntity(
                it.id, widgetId, tags(), it.tags, published().name, it.handle, it.name, it.url, it.live,
                it.originalPoster ?: "", it.resizedPoster ?: "", it.thumbnail, it.posterPortrait, it.posterLandscape,
                it.posterSquare, it.content, it.deeplink, it.published, it.publishedAt, it.updatedAt, it.storyType, it.position
            )
        })).delete()
        return true
    }

    /**
     * Replaces the widget's cached first page (run inside one transaction by the caller).
     */
    suspend fun saveWidget(
        widget: WidgetEntity, configuration: ConfigurationEntity, stories: List<StoryEntity>,
        template: WidgetBaseTemplateEntity?, ads: AdsConfigEntity?, fonts: List<FontEntity>?
    ) {
        // Fonts are copied into an ArrayList, and null fonts stay null.
        StoryCacheCleaner(this, widget, configuration, stories, template, ads, fonts?.let { ArrayList(it) }).clean()
    }
}
