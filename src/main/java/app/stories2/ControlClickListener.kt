package app.stories2

import android.view.View

class ControlClickListener(
    val widget: StoriesView,
    val action: Int
) : View.OnClickListener {
    override fun onClick(data: View?) {
        // 0 scrolls back by one widget width, 1 scrolls forward, and any other action restarts
        // loading in the current display state.
        when (action) {
            0 -> {
                widget.recycler.c0(-widget.width, 0, false)
            }
            1 -> {
                widget.recycler.c0(widget.width, 0, false)
            }
            else -> {
                widget.startLoading(widget.displayState)
            }
        }
    }
}
