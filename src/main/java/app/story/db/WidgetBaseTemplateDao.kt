/*
 * Writes and reads the single page-meta row: insert binds all five columns into an INSERT OR
 * REPLACE, and load reads id 1 through the shared queryFirst helper.
 */
package app.story.db

import androidx.room.EntityInsertionAdapter
import androidx.sqlite.db.SupportSQLiteStatement
import app.model.WidgetBaseTemplateEntity
import com.calbedex.android_sdk.db.StorifymeDatabase_Impl

/** The page meta of the last loaded widget page (table `widgetBaseTemplate`, one row with id 1). */
class WidgetBaseTemplateDao(private val database: StorifymeDatabase_Impl) {
    private val insertion = object : EntityInsertionAdapter<WidgetBaseTemplateEntity>(database) {
        override fun createQuery() =
            "INSERT OR REPLACE INTO `widgetBaseTemplate` (`id`,`mode`,`baseWidgetJsUrl`,`baseTemplateLastHash`,`hasNext`) VALUES (?,?,?,?,?)"

        override fun bind(statement: SupportSQLiteStatement, entity: WidgetBaseTemplateEntity) {
            statement.bindLong(1, entity.id)
            statement.bindString(2, entity.mode)
            statement.bindString(3, entity.baseWidgetJsUrl)
            statement.bindString(4, entity.baseTemplateLastHash)
            // SQLite has no boolean type, so hasNext is stored as 1 or 0.
            statement.bindLong(5, if (entity.hasNext) 1 else 0)
        }
    }

    suspend fun insert(entity: WidgetBaseTemplateEntity) = write(database) { insertion.insert(entity) }

    /**
     * The select leaves out id, so the entity is built from four columns; any non-zero hasNext
     * reads back as true, and no row with id 1 gives null.
     */
    suspend fun load(): WidgetBaseTemplateEntity? = queryFirst(
        database, "SELECT `mode`, `baseWidgetJsUrl`, `baseTemplateLastHash`, `hasNext` FROM `widgetBaseTemplate` WHERE `id` = 1"
    ) { WidgetBaseTemplateEntity(it.getString(0), it.getString(1), it.getString(2), it.getInt(3) != 0) }
}
