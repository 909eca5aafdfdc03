/*
 * Acts as a layout placeholder for inline personalized content: it reads shouldCache from XML and
 * uses its own resource entry name as viewId. On attach it registers itself with WEPersonalization
 * and requests content for that id. Results come back through the ErrorCallback methods, which log
 * them and forward them to the optional listener.
 */
package com.webengage.personalization

import callback.ErrorCallback
import app.inline.R
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.webengage.sdk.android.Logger
import model.CampaignData

class WEInlineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs),
    ErrorCallback {

    var viewId = ""
    var shouldCache: Boolean = false
    var listener: ErrorCallback? = null
    var campaign: CampaignData? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WEInlineView)
        // shouldCache is false when the layout omits it.
        shouldCache = typedArray.getBoolean(R.styleable.WEInlineView_shouldCache, false)
        typedArray.recycle()
        try {
            // Throws when the view has no id resource; viewId then stays empty and
            // onAttachedToWindow skips loading.
            viewId = resources.getResourceEntryName(id)
        } catch (e: Exception) {
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        var activity: Context? = context
        // Unwraps nested ContextWrapper layers until it reaches an Activity or a plain Context.
        while (activity is ContextWrapper && activity !is Activity) activity = activity.baseContext
        if (activity is Activity && viewId.isNotEmpty()) {
            WEPersonalization.get().registerWEPlaceholderCallback(viewId, this)
            WEPersonalization.get().loadProperty(activity, this, viewId, shouldCache)
        }
    }

    override fun onError(e: Exception?, message: String?, targetViewId: String) {
        Logger.d("WebEngage-Inline", "Exception occurred")
        listener?.onError(e, message, targetViewId)
    }

    override fun onDataReceived(result: CampaignData) {
        Logger.d("WebEngage-Inline", "WEInlineView onDataReceived called for viewId:${viewId} TAG: ${tag} with set Listener is $listener")
        listener?.onDataReceived(result)
    }

    override fun onRendered(result: CampaignData) {
        Logger.d("WebEngage-Inline", "onRendered ${result.targetViewId}")
        // Only rendered results are kept; onDataReceived does not set campaign.
        campaign = result
        listener?.onRendered(result)
    }
}
