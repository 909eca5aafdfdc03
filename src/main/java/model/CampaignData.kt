/*
 * Holds one parsed inline campaign and sends its click and view events to the core SDK analytics.
 * Caller data is merged onto the campaign's ids, and config.extras is passed along.
 */
package model

import android.app.Activity
import android.view.ViewTreeObserver
import com.webengage.sdk.android.WebEngage
import java.lang.ref.WeakReference

/**
 * An inline campaign parsed by CampaignParser for one placeholder (targetViewId): its ids and layout tree.
 */
class CampaignData(
    val targetViewId: String,
    val propertyId: String,
    val variationId: String,
    val experimentId: String,
    val name: String,
    val config: PropertyConfig
) {
    var status: Boolean = false
    /**
     * Starts as an empty reference, so reads give null until an activity is set.
     */
    var activityRef: WeakReference<Activity> = WeakReference(null)
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /** The variation data the click and impression events are built from: this campaign itself. */
    val data: CampaignData?
        get() = this

    fun setListener(listener: ViewTreeObserver.OnGlobalLayoutListener?) {
        layoutListener = listener
    }

    /**
     * customData is the layout node's extras, which may be null.
     */
    fun toMap(): Map<String, Any?> = hashMapOf(
        "targetViewId" to targetViewId,
        "propertyId" to propertyId,
        "variationId" to variationId,
        "experimentId" to experimentId,
        "name" to name,
        "customData" to config.extras
    )

    fun trackClick(data: Map<String, Any>) = track("app_personalization_click", data)

    fun trackImpression(data: Map<String, Any>) = track("app_personalization_view", data)

    private fun track(eventName: String, data: Map<String, Any>) {
        // On a key clash the caller's entries win, because the right-hand map wins in Map plus;
        // for example, data with "id" replaces variationId.
        WebEngage.get().analytics().trackSystem(
            eventName,
            mapOf("p_id" to propertyId, "id" to variationId, "experiment_id" to experimentId) + data,
            config.extras
        )
    }
}
