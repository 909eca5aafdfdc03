/*
 * Base class for campaign renderers. processCampaign keeps an engine only when getView()'s parent
 * is the container, so the default null view always counts as a failed render.
 */
package app.inline

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import java.lang.ref.WeakReference

/** Renders one campaign into its placeholder [container]; check() builds the layout and fades it in. */
internal abstract class RenderEngine(
    campaignName: String,
    val activityRef: WeakReference<Activity>,
    val scope: CoroutineScope,
    val container: ViewGroup
) {
    /**
     * Empty until processCampaign assigns the placeholder id after construction.
     */
    var targetViewIdentifier: String = ""

    open suspend fun check() {
        renderLayout(this)
    }

    open fun getAnimationType(): String = "default"

    open fun release() {}

    open fun getView(): View? = null
}
