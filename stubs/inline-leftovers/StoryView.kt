// Plain stand-in for the story-named control-group view of a merged stories library, used only by the
// non-zero modes of LayoutListener and ViewLayoutListener, which nothing creates.
package app.story

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver

open class StoryView(context: Context) : View(context) {
    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    open fun onVisible() {}

    open fun refresh() {}

    open fun setCGViewListenerAlreadyAttach(attached: Boolean) {}
}
