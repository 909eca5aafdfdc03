/*
 * The callback is invoked with the presentation choice and acts on that one value alone; the kind
 * passed in plays no part in the result.
 */
package app.callbacks

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import app.options.LinkOpenMode
import app.stories2.StoryWebViewClient
import presentation.LinkPresentation

/**
 * Opens the story's link through [client] unless Dart chose to present it itself: in an in-app browser tab for
 * the client's IN_APP_BROWSER mode, in an external app for EXTERNAL_BROWSER.
 */
class LinkPresentationCallback(
    private val kind: Int,
    private val client: StoryWebViewClient,
    private val uri: Uri?,
) : (LinkPresentation) -> Unit {
    override fun invoke(presentation: LinkPresentation) {
        // Any other presentation value, or a null uri, leaves the link untouched.
        if (presentation == LinkPresentation.OPEN_LINK_BY_DEFAULT && uri != null) {
            when (client.linkOpenMode) {
                // The Custom Tabs intent comes from a default builder, so no toolbar color or
                // animations are set; only its data is replaced by the story's uri.
                LinkOpenMode.IN_APP_BROWSER -> client.startIntent(CustomTabsIntent.Builder().build().intent.setData(uri))
                LinkOpenMode.EXTERNAL_BROWSER -> client.startIntent(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }
}
