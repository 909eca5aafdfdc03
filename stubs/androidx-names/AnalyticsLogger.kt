// Shim: androidx.room.util.DBUtil.query(db, query, maybeCopy) under the name app.analytics.AnalyticsLogger used by
// StoryQueryCallable.
package app.analytics

import androidx.room.RoomDatabase
import androidx.room.util.query as roomQuery
import androidx.sqlite.db.SupportSQLiteQuery

object AnalyticsLogger {
    @JvmStatic
    fun query(database: RoomDatabase, sqLiteQuery: SupportSQLiteQuery, maybeCopy: Boolean) = roomQuery(database, sqLiteQuery, maybeCopy, null)
}
