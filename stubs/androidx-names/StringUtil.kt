// Shim: androidx.room.util.StringUtil.appendPlaceholders under the obfuscated name I4.h_2.d (arguments swapped), used by
// WidgetConfigDao_Impl.
package I4

import androidx.room.util.appendPlaceholders

object h_2 {
    fun d(count: Int, builder: StringBuilder) = appendPlaceholders(builder, count)
}
