/*
 * Turns a control tap into paging the stories recycler by one widget width, or into a reload.
 */
package app.stories2

import android.view.View

class ControlClickListener(
    val widget: StoriesView,
    val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                widget.recycler.smoothScrollBy(-widget.width, 0)
            }
            1 -> {
                widget.recycler.smoothScrollBy(widget.width, 0)
            }
            else -> {
                // Any action other than 0 or 1 reloads the current display state instead of moving
                // to another.
                widget.startLoading(widget.displayState)
            }
        }
    }
}
