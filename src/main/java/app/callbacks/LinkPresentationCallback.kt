package app.callbacks

import android.content.Intent
import android.net.Uri
import app.stories2.StoryWebViewClient
import presentation.LinkPresentation

/** Opens the story's link through [client] unless Dart chose to present it itself. */
class LinkPresentationCallback(
    private val kind: Int,
    private val client: StoryWebViewClient,
    private val uri: Uri?,
) : (LinkPresentation) -> Unit {
    override fun invoke(presentation: LinkPresentation) {
        if (presentation == LinkPresentation.OPEN_LINK_BY_DEFAULT && uri != null) {
            client.startIntent(Intent(Intent.ACTION_VIEW, uri))
        }
    }
}
