/*
 * WebView client for story pages that hands every link to the SDK's notification controller
 * instead of letting the WebView load it. Both shouldOverrideUrlLoading overloads return true, so
 * the WebView never navigates by itself; with no controller, the link is dropped. After each page
 * load, if resumeRequested is set, the page runs its resume-and-show-controls script before
 * pageFinishedCallback is invoked.
 */
package app.stories2

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.callbacks.LinkPresentationCallback
import app.options.LinkOpenMode
import app.slider.EvaluateCallback
import calbedex.sdk.CalbedexMeManager
import java.util.concurrent.atomic.AtomicBoolean

class StoryWebViewClient(
    private val context: Context,
    val linkOpenMode: LinkOpenMode,
    private val pageFinishedCallback: () -> Any?
) : WebViewClient() {

    val resumeRequested = AtomicBoolean(false)

    /**
     * Starts the intent from the given context; an ActivityNotFoundException is caught, so the
     * call returns without starting anything.
     */
    fun startIntent(intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.toString()
        }
    }

    override fun onPageFinished(wv: WebView?, url: String?) {
        super.onPageFinished(wv, url)

        resumeRequested.get()
        // The script runs only when a WebView is passed in, but pageFinishedCallback is called
        // either way.
        if (resumeRequested.get() && wv != null) {
            wv.evaluateJavascript(
                "window.storifyme.helpers.resumeStoryAndShowControls()",
                EvaluateCallback(2)
            )
        }

        pageFinishedCallback()
    }

    override fun shouldOverrideUrlLoading(wv: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url)
        CalbedexMeManager.instance.notificationController
            ?.handleLink(uri?.toString() ?: "", LinkPresentationCallback(4, this, uri))
        return true
    }

    override fun shouldOverrideUrlLoading(wv: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url
        CalbedexMeManager.instance.notificationController
            ?.handleLink(url?.toString() ?: "", LinkPresentationCallback(4, this, url))
        return true
    }

    companion object {
        const val STATE_IDLE = 0
    }
}
