package com.webengage.personalization

import app.callbacks.ErrorCallback
import app.inline.DeferredValue
import app.inline.R
import app.stories.WebViewTouchListener
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.webengage.sdk.android.Logger

/**
 * Forwards each inline callback to listener; callbacks are dropped while no listener is set.
 */
class WEInlineView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
    ErrorCallback {

    var viewId = ""
    var shouldCache: Boolean = false
    var listener: WebViewTouchListener? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WEInlineView)
        // Reads the first attribute of the WEInlineView styleable; false when the layout omits it.
        shouldCache = typedArray.getBoolean(0, false)
        try {
            // Throws when the view has no id; the failure is ignored and viewId stays empty.
            viewId = resources.getResourceEntryName(id)
        } catch (e: Exception) {
        }
    }

    override fun onError(e: Exception?, tag: String?, targetViewId: String) {
        Logger.d("WebEngage-Inline", "Exception occurred")
        listener?.onError(e, tag, targetViewId)
    }

    override fun onDataReceived(result: DeferredValue) {
        Logger.d("WebEngage-Inline", "WEInlineView onDataReceived called for viewId:${viewId} TAG: ${tag} with set Listener is $listener")
        listener?.onDataReceived(result)
    }

    override fun onRendered(result: DeferredValue) {
        Logger.d("WebEngage-Inline", "onRendered ${result.source}")
        listener?.onRendered(result)
    }
}
