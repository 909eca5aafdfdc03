// Shim: androidx.room.util.CursorUtil under the obfuscated name o9.b_2 used by the Room-generated DAO code
// (x = getColumnIndexOrThrow, w = getColumnIndex).
package o9

import android.database.Cursor
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow

object b_2 {
    @JvmStatic
    fun x(cursor: Cursor, name: String) = getColumnIndexOrThrow(cursor, name)

    @JvmStatic
    fun w(cursor: Cursor, name: String) = getColumnIndex(cursor, name)
}
