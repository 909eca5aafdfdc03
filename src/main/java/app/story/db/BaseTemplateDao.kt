/*
 * Stores and reads the base template through Room by hand: insertion binds the two columns into an
 * INSERT OR REPLACE, and load reads one row through queryFirst, which the page-meta DAO uses as
 * well.
 */
package app.story.db

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.createCancellationSignal
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import app.model.BaseTemplate
import com.calbedex.android_sdk.db.StorifymeDatabase_Impl
import java.util.concurrent.Callable

/** The stored base story template (table `templates`). */
class BaseTemplateDao(private val database: StorifymeDatabase_Impl) {
    private val insertion = object : EntityInsertionAdapter<BaseTemplate>(database) {
        // OR REPLACE makes a second insert with the same id overwrite the row instead of failing.
        override fun createQuery() = "INSERT OR REPLACE INTO `templates` (`id`,`html`) VALUES (?,?)"

        override fun bind(statement: SupportSQLiteStatement, entity: BaseTemplate) {
            statement.bindLong(1, entity.id)
            statement.bindString(2, entity.html)
        }
    }

    suspend fun insert(template: BaseTemplate) = write(database) { insertion.insert(template) }

    suspend fun load(): BaseTemplate? =
        queryFirst(database, "SELECT `id`, `html` FROM `templates` LIMIT 1") { BaseTemplate(it.getLong(0), it.getString(1)) }
}

/** Reads the first row of [sql] through [read], or null when there is none. */
internal suspend fun <T> queryFirst(database: RoomDatabase, sql: String, read: (Cursor) -> T): T? {
    // Zero bind arguments, since sql carries no placeholders.
    val statement = RoomSQLiteQuery.acquire(sql, 0)
    // false runs the read outside a transaction; the cancellation signal lets a cancelled
    // coroutine stop the query.
    return CoroutinesRoom.execute(database, false, createCancellationSignal(), Callable {
        val cursor = query(database, statement, false, null)
        try {
            if (cursor.moveToFirst()) read(cursor) else null
        } finally {
            // finally closes the cursor and returns the statement to Room's pool even when read
            // throws.
            cursor.close()
            statement.release()
        }
    })
}
