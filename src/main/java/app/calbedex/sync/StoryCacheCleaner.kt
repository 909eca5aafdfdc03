package app.calbedex.sync

import app.model.AdsConfigEntity
import app.model.ConfigurationEntity
import app.model.WidgetBaseTemplateEntity
import app.model.WidgetEntity
import app.repository.StoriesRepository
import com.calbedex.android_sdk.db.StorifymeDatabase

class StoryCacheCleaner(
    private val repository: StoriesRepository,
    private val widget: WidgetEntity,
    private val configuration: ConfigurationEntity,
    private val stories: List<Any>,
    private val template: WidgetBaseTemplateEntity?,
    private val ads: AdsConfigEntity?,
    private val fonts: ArrayList<Any>?
) {

    /**
     * Returns null when fonts is null, and only after every other write has run.
     */
    suspend fun clean(): Unit? {
        // Throws ClassCastException if the database is not a StorifymeDatabase.
        val db = repository.database as StorifymeDatabase
        val widgetDao = db.widgetDao()
        widgetDao.insert(widget)
        val configurationDao = db.widgetDao()
        configurationDao.insert(configuration)
        val storyDao = db.storyDao()
        val tags = repository.tags()
        val contentType = repository.published().name
        val id = widget.id
        // Uses the id of widget, whose row was already written above.
        storyDao.deleteOldStories(id, stories, tags, contentType)
        template?.let { db.widgetBaseTemplateDao().insert(it) }
        ads?.let { db.widgetDao().insert(it) }
        // An empty font list still reaches insertFonts; only null skips it.
        val fontList = fonts ?: return null
        val dao = db.widgetDao()
        dao.insertFonts(fontList)
        return Unit
    }
}
