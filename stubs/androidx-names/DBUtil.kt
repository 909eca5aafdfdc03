// Shim: androidx.room.util.DBUtil.query(db, query, maybeCopy) under the obfuscated name G4.b_2.X used by QueryCallable.
package G4

import androidx.room.RoomDatabase
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteQuery

object b_2 {
    @JvmStatic
    fun X(database: RoomDatabase, sqLiteQuery: SupportSQLiteQuery, maybeCopy: Boolean) = query(database, sqLiteQuery, maybeCopy, null)
}
