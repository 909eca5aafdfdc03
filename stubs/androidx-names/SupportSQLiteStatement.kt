// Shim: androidx.sqlite.db.SupportSQLiteStatement under the obfuscated name Z1.g_2 used by StoryInsertAdapter
// (k = bindLong, g = bindNull, d = bindString); it wraps the real statement.
package Z1

import androidx.sqlite.db.SupportSQLiteStatement

class g_2(private val statement: SupportSQLiteStatement) {
    fun k(index: Int, value: Long) = statement.bindLong(index, value)

    fun g(index: Int) = statement.bindNull(index)

    fun d(index: Int, value: String) = statement.bindString(index, value)
}
