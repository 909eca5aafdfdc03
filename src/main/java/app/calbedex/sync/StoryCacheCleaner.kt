package app.calbedex.sync

import app.model.AdsConfigEntity
import app.model.ConfigurationEntity
import app.model.WidgetBaseTemplateEntity
import app.model.WidgetEntity
import app.repository.StoriesRepository
import com.calbedex.android_sdk.db.StorifymeDatabase

class StoryCacheCleaner(
    private val storage: StoriesRepository,
    private val params: WidgetEntity,
    private val entry: ConfigurationEntity,
    private val ids: List<Any>,
    private val ref: WidgetBaseTemplateEntity?,
    private val pending: AdsConfigEntity?,
    private val pendingList: ArrayList<Any>?
) {

    /**
     * Returns null when pendingList is null, and only after every other write has run.
     */
    suspend fun clean(): Unit? {
        // Throws ClassCastException if the database is not a StorifymeDatabase.
        val db = storage.database as StorifymeDatabase
        val widgetDao = db.widgetDao()
        widgetDao.insert(params)
        val entryDao = db.widgetDao()
        entryDao.insert(entry)
        val storyDao = db.storyDao()
        val token = storage.tags()
        val version = storage.published().name
        val id = params.id
        // Uses the id of params, whose row was already written above.
        storyDao.deleteOldStories(id, ids, token, version)
        ref?.let { db.widgetBaseTemplateDao().insert(it) }
        pending?.let { db.widgetDao().insert(it) }
        // An empty pendingList still reaches insertFonts; only null skips it.
        val items = pendingList ?: return null
        val dao = db.widgetDao()
        dao.insertFonts(items)
        return Unit
    }
}
