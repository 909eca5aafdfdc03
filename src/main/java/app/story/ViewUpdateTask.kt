package app.story

import android.widget.TextView
import app.stories.StoriesPlatformView
import app.stories2.StoriesView
import kotlin.jvm.internal.Ref

/**
 * Runnable that hands the text view, the stories view and its platform view
 * to [StoriesPlatformView.resizeToText].
 */
class ViewUpdateTask(
    val textView: TextView,
    val storiesView: StoriesView,
    val platformView: StoriesPlatformView,
    val attempts: Ref.IntRef,
    val mode: Int
) : java.lang.Runnable {
    override fun run() {
        // Both branches make the same call, so every mode value resizes the same way.
        when (mode) {
            0 -> StoriesPlatformView.resizeToText(textView, storiesView, platformView, attempts)
            else -> StoriesPlatformView.resizeToText(textView, storiesView, platformView, attempts)
        }
    }
}
