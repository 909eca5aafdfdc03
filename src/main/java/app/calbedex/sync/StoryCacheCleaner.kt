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
     * Returns null when pendingList is null, and only after every other deletion has run.
     */
    suspend fun clean(): Unit? {
        // Throws ClassCastException if the database is not a StorifymeDatabase.
        val db = storage.database as StorifymeDatabase
        val widgetDao = db.widgetDao()
        widgetDao.delete(params)
        val entryDao = db.widgetDao()
        entryDao.delete(entry)
        val storyDao = db.storyDao()
        val token = storage.getToken()
        val version = storage.getVersion()
        val id = params.id
        // Uses the id of params, whose row was already deleted above.
        storyDao.deleteOldStories(id, ids, token, version)
        ref?.let { db.asyncCodecFactory().delete(it) }
        pending?.let { db.widgetDao().delete(it) }
        // An empty pendingList still reaches delete; only null skips it.
        val items = pendingList ?: return null
        val dao = db.widgetDao()
        dao.delete(items)
        return Unit
    }
}
