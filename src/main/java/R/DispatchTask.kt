package R

import app.util.Preconditions
import app.event.Listener
import v4.Holder
import app.stories2.StoriesView
import app.scroll.Scroller
import app.startup.Callback
import com.google.android.gms.common.api.internal.G_2
import com.google.android.material.datepicker.MaterialCalendar

/**
 * run() picks its action from kind: 0 to 4 each have a case, and any other kind focuses an item in
 * a StoriesView.
 */
internal class DispatchTask : Runnable {
    @JvmField
    val kind: Int

    @JvmField
    val target: Any

    @JvmField
    val arg: Int

    constructor(target: Any, arg: Int, kind: Int) {
        this.kind = kind
        this.target = target
        this.arg = arg
    }

    /**
     * Always kind 3, so run() scrolls the Scroller to item arg.
     */
    constructor(type: Int, requireNonNull: Scroller) {
        this.target = requireNonNull
        this.arg = type
        this.kind = 3
    }

    /**
     * The list is copied, so later changes to the caller's list do not alter which callbacks run.
     * The throwable is not kept.
     */
    constructor(list: List<Callback?>?, type: Int, e: Throwable?) {
        Preconditions.checkNotNull(list, "initCallbacks cannot be null")
        this.target = ArrayList<Any?>(list!!)
        this.arg = type
        this.kind = 4
    }

    override fun run() {
        val n: Int
        when (kind) {
            0 -> {
                val listener = (target as Holder).listener as Listener?
                if (listener != null) {
                    listener.onChanged(arg)
                }
                return
            }

            1 -> {
                (target as G_2).h(arg)
                return
            }

            2 -> {
                (target as MaterialCalendar).recyclerView.smoothScrollToPosition(arg)
                return
            }

            3 -> {
                (target as Scroller).scrollToItem(arg)
                return
            }

            4 -> {
                val list = target as ArrayList<*>
                n = list.size
                val b = arg
                // An arg of 1 calls onInitialized on every callback. Any other value calls
                // onFailed on all of them.
                if (b != 1) {
                    var i = 0
                    while (i < n) {
                        (list[i] as Callback).onFailed()
                        i++
                    }
                } else {
                    var i = 0
                    while (i < n) {
                        (list[i] as Callback).onInitialized()
                        i++
                    }
                }
                return
            }

            else -> {
                val view = target as StoriesView
                val findViewHolderForPosition = view.recycler.findViewHolderForAdapterPosition(arg)
                // If the item at arg is not laid out or not attached, it takes no focus.
                if (findViewHolderForPosition == null) {
                    return
                }
                val itemView = findViewHolderForPosition.itemView
                if (itemView == null || !itemView.isAttachedToWindow()) {
                    return
                }
                // The current focus is cleared first so the item can take it.
                val findFocus = view.recycler.findFocus()
                findFocus?.clearFocus()
                itemView.setFocusableInTouchMode(true)
                itemView.requestFocus()
                // 32768 is AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, which announces the
                // item to accessibility services.
                itemView.sendAccessibilityEvent(32768)
            }
        }
    }
}
