/*
 * Reports that no qualified campaign was found and, if the container still holds a tagged inline
 * view, animates its height from the measured value down to zero.
 */
package app.inline

import android.view.ViewGroup
import app.ui.AppContainer

internal fun handleNoCampaign(inlinePropertyProcessor: PropertyProcessor) {
    inlinePropertyProcessor.reportStatus("NO_QUALIFIED_CAMPAIGN_FOUND", false)
    val placeholder = inlinePropertyProcessor.container?.findViewWithTag<ViewGroup?>("INLINE_PERSONALIZATION_TAG")

    // Collapse the previously rendered layout down to zero height
    if(placeholder != null) {
        AppContainer.animateHeight(inlinePropertyProcessor.container!!, placeholder,
            placeholder.measuredHeight, 0)
    }
}
