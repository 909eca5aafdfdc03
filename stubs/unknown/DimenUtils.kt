// Stand-in for the unknown library's item processing step (DimenUtils.processItems) run by kind 0 of the merged
// fragment app.task.DispatchTask: it checks that every item is present.
package app.util

import android.content.Context

object DimenUtils {
    fun processItems(context: Context, items: List<*>) {
        items.forEachIndexed { index, item -> requireNotNull(item) { "item $index is null" } }
    }
}
