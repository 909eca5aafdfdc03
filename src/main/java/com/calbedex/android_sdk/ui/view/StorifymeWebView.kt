/*
 * A WebView set up for story pages. It is focusable, runs JavaScript with DOM storage and
 * databases, uses a wide viewport, fixes text zoom at 100 and lets media play without a user
 * gesture. It exposes the bridge name and a setter for a StoryWebViewClient.
 */
package com.calbedex.android_sdk.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView
import app.stories2.StoryWebViewClient

@SuppressLint("SetJavaScriptEnabled")
class StorifymeWebView(context: Context, attr: AttributeSet?): WebView(context, attr, 0) {
    /**
     * Only the name is held here; registering an interface under it happens elsewhere.
     */
    val javascriptInterfaceName: String = "Android"

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        with(settings) {
            javaScriptEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            databaseEnabled = true
            // From API 26 the renderer priority policy is set on the view. Older versions use
            // the deprecated high render priority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                 this@StorifymeWebView.setRendererPriorityPolicy(RENDERER_PRIORITY_IMPORTANT, false)
            else {
                @Suppress("DEPRECATION")
                setRenderPriority(
                    WebSettings.RenderPriority.HIGH
                )
            }
            domStorageEnabled = true
            // Holds text at 100 percent, so the system font size setting does not rescale story
            // pages.
            textZoom = 100
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Lets story media start without the user tapping first.
            mediaPlaybackRequiresUserGesture = false
        }
    }

    /**
     * Accepts only a StoryWebViewClient and assigns it as the view's webViewClient.
     */
    fun setWebViewClient(customWebViewClient: StoryWebViewClient) {
        webViewClient = customWebViewClient
    }
}
