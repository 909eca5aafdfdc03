/*
 * Wraps one deferred UI action as a Runnable: a constructor stores a target object, an int
 * argument and a kind code, and run() later switches on that kind, casts the target and calls it
 * with the argument. The general constructor lets the caller pick the kind. The Scroller
 * constructor fixes kind 3 and the callback-list constructor fixes kind 4. Any kind outside 0 to 4
 * treats the target as a StoriesView and moves focus to the item at position arg.
 */
package R

import android.view.accessibility.AccessibilityEvent
import androidx.core.util.Preconditions
import app.event.Listener
import v4.Holder
import app.stories2.StoriesView
import app.scroll.Scroller
import app.startup.Callback
import com.google.android.gms.common.api.internal.G_2
import com.google.android.material.datepicker.MaterialCalendar

internal class DispatchTask : Runnable {
    @JvmField
    val kind: Int

    @JvmField
    val target: Any

    @JvmField
    val arg: Int

    /**
     * The target must match the type run() casts to for the chosen kind, or run() throws
     * ClassCastException. For example, kind 2 needs a MaterialCalendar.
     */
    constructor(target: Any, arg: Int, kind: Int) {
        this.kind = kind
        this.target = target
        this.arg = arg
    }

    constructor(position: Int, scroller: Scroller) {
        this.target = scroller
        this.arg = position
        this.kind = 3
    }

    /**
     * A null list fails the precondition check before the copy. The list is copied, so later
     * changes to the caller's list do not change which callbacks run.
     */
    constructor(callbacks: List<Callback?>?, loadState: Int, throwable: Throwable?) {
        Preconditions.checkNotNull(callbacks, "initCallbacks cannot be null")
        this.target = ArrayList<Any?>(callbacks!!)
        this.arg = loadState
        this.kind = 4
    }

    override fun run() {
        val count: Int
        when (kind) {
            0 -> {
                // A null listener is skipped and nothing is called.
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
                count = list.size
                val loadState = arg
                // Only a state of exactly 1 calls onInitialized on every callback. Any other
                // state, such as 0 or 2, calls onFailed on all of them.
                if (loadState != 1) {
                    var i = 0
                    while (i < count) {
                        (list[i] as Callback).onFailed()
                        i++
                    }
                } else {
                    var i = 0
                    while (i < count) {
                        (list[i] as Callback).onInitialized()
                        i++
                    }
                }
                return
            }

            else -> {
                val view = target as StoriesView
                // This is null when no view holder is bound at that position, for example when the
                // item is off-screen, and the task then does nothing.
                val holder = view.recycler.findViewHolderForAdapterPosition(arg)
                if (holder == null) {
                    return
                }
                val itemView = holder.itemView
                if (itemView == null || !itemView.isAttachedToWindow()) {
                    return
                }
                // Existing focus inside the recycler is cleared first so the item can take focus.
                // Making the item focusable in touch mode lets requestFocus succeed while the
                // device is in touch mode.
                val focused = view.recycler.findFocus()
                focused?.clearFocus()
                itemView.setFocusableInTouchMode(true)
                itemView.requestFocus()
                // Announces the item to accessibility services.
                itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
            }
        }
    }
}
