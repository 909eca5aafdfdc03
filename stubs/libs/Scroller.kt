// Stand-in for the unknown library's item scroller used by kind 3 of the merged fragment R.DispatchTask.
package app.scroll

fun interface Scroller {
    fun scrollToItem(position: Int)
}
