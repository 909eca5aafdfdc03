// Shim: androidx.room.EntityInsertionAdapter under the obfuscated name U1.f_2 used by StoryInsertAdapter
// (c = createQuery, b = bind); the real adapter, binding through the Z1.g_2 statement names.
package U1

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

abstract class f_2(database: RoomDatabase) : EntityInsertionAdapter<Any>(database) {
    abstract fun c(): String

    abstract fun b(statement: Z1.g_2, value: Any)

    override fun createQuery() = c()

    override fun bind(statement: SupportSQLiteStatement, entity: Any) = b(Z1.g_2(statement), entity)
}
