// Shim: androidx.room.util.CursorUtil.getColumnIndex under the name app.db.util.CursorUtil used by StoryQueryCallable.
package app.db.util

import android.database.Cursor

object CursorUtil {
    @JvmStatic
    fun getColumnIndex(cursor: Cursor, name: String) = androidx.room.util.getColumnIndex(cursor, name)
}
