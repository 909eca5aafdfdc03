/*
 * Wraps one WEInlineView in a FrameLayout so Flutter can host it, and relays what it reports to
 * Dart: the view's own callbacks arrive through ErrorCallback, and campaign events through a
 * CampaignCallbackHolder registered with WEPersonalization only while this view is attached to a
 * window. Every relay goes through platformView.sendCallbackToFlutter with a method name and a
 * map.
 */
package app.stories

import android.content.Context
import android.widget.FrameLayout
import callback.CampaignCallbackHolder
import callback.ErrorCallback
import com.webengage.personalization.WEInlineView
import com.webengage.personalization.WEPersonalization
import model.CampaignData

/**
 * The Flutter inline view: holds a WEInlineView for the placeholder named by the creation param "viewId" and
 * sends its callbacks and campaign events to Dart through the platform view's channel.
 */
class FlutterInlineView(
    context: Context,
    creationParams: HashMap<String, Any>,
    private val platformView: StoriesPlatformView
) : FrameLayout(context), ErrorCallback, CampaignCallbackHolder.Listener {
    val wegInlineView = WEInlineView(context)

    init {
        // A missing or non-string viewId falls back to the empty string; shouldCache likewise
        // falls back to false.
        wegInlineView.viewId = creationParams["viewId"] as? String ?: ""
        wegInlineView.shouldCache = creationParams["shouldCache"] as? Boolean ?: false
        wegInlineView.listener = this
        addView(wegInlineView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Declared after init, but it only refers to this, so it exists before the view can attach.
     */
    private val campaignCallback = CampaignCallbackHolder(this)

    /**
     * Registering on attach and unregistering on detach pairs each registration with one removal
     * and keeps a detached view from receiving events.
     */
    override fun onAttachedToWindow() {
        WEPersonalization.get().registerWECampaignCallback(campaignCallback)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        WEPersonalization.get().unregisterWECampaignCallback(campaignCallback)
        super.onDetachedFromWindow()
    }

    override fun onError(e: Exception?, message: String?, targetViewId: String) {
        // The exception object is not sent; only its message and the target view id reach Dart.
        platformView.sendCallbackToFlutter("onError", hashMapOf("targetViewId" to targetViewId, "error" to message))
    }

    override fun onDataReceived(data: CampaignData) {
        platformView.sendCallbackToFlutter("onDataReceived", data.toMap())
    }

    override fun onRendered(data: CampaignData) {
        platformView.sendCallbackToFlutter("onRendered", data.toMap())
    }

    /** A campaign event ("onCampaignShown", "onCampaignClicked"); only this view's campaign goes to its Dart side. */
    override fun onEvent(name: String, data: HashMap<String, Any?>) {
        // Events for other placeholders are dropped; e.g. a targetViewId of "home" reaches only
        // the view whose viewId is "home".
        if ((data["data"] as? Map<*, *>)?.get("targetViewId") == wegInlineView.viewId) {
            platformView.sendCallbackToFlutter(name, data)
        }
    }
}
