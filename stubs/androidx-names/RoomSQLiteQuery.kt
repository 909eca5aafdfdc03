// Shim: androidx.room.RoomSQLiteQuery under the obfuscated name U1.t_2 used by the Room-generated DAO code
// (c / acquire = RoomSQLiteQuery.acquire with the arguments swapped, k = bindLong, e = release); it wraps the real pooled query.
package U1

import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

class t_2(private val query: RoomSQLiteQuery) : SupportSQLiteQuery by query {
    fun k(index: Int, value: Long) = query.bindLong(index, value)

    fun bindLong(index: Int, value: Long) = query.bindLong(index, value)

    fun e() = query.release()

    companion object {
        @JvmStatic
        fun c(argumentCount: Int, sql: String) = t_2(RoomSQLiteQuery.acquire(sql, argumentCount))

        @JvmStatic
        fun acquire(argumentCount: Int, sql: String) = c(argumentCount, sql)
    }
}
