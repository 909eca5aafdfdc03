/*
 * Deferred widget command picked by its action code: refresh the adapter, page left or right by
 * one widget width, load the next state, or rebuild the layout and restore scrolling.
 */
package app.stories2

class WidgetAction(
    val widget: StoriesView,
    val action: Int
) : Function0<Unit> {
    override fun invoke() {
        when (action) {
            0 -> {
                widget.storiesAdapter.notifyDataSetChanged()
            }
            1, 2 -> {
                widget.recycler.smoothScrollBy(-widget.width, 0)
            }
            3, 4, 5 -> {
                widget.recycler.smoothScrollBy(widget.width, 0)
            }
            6 -> {
                if (!widget.isInitialized) widget.startLoading(widget.displayState + 1)
            }
            else -> {
                val layoutManager = widget.recycler.layoutManager
                // Detaching and reattaching the same layout manager forces a fresh layout;
                // savedState is then applied once and cleared.
                widget.recycler.layoutManager = null
                widget.recycler.layoutManager = layoutManager
                widget.recycler.layoutManager?.onRestoreInstanceState(widget.savedState)
                widget.savedState = null
            }
        }
    }
}
