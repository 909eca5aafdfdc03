/*
 * Holds what a height report needs: the flag, platform view, context and widget. isDisposed reads
 * the platform view on every access, so it follows later disposal.
 */
package app.story

import android.content.Context
import app.stories.StoriesPlatformView
import app.stories2.StoriesView
import calbedex.sdk.WidgetHeightListener

/** Sends a stories widget's height over its platform view's channel; [enabled] for dynamic-height layouts. */
class WidgetSizeReporter(
    val enabled: Boolean,
    val platformView: StoriesPlatformView,
    val context: Context,
    val storiesView: StoriesView,
) : WidgetHeightListener {
    val isDisposed: Boolean
        get() = platformView.isDisposed
}
