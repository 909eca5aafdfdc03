// Stand-in for the unknown library's change listener used by kind 0 of the merged fragment R.DispatchTask.
package app.event

fun interface Listener {
    fun onChanged(value: Int)
}
