/*
 * Shows one story in a web view. onCreate wires up the views, the web view client, the JavaScript
 * bridge and the manager's session callback. loadStory then builds the story URL from the intent's
 * handle and extras and loads it, and onNewIntent repeats this for a new handle. Lifecycle
 * callbacks drive playback through JavaScript helper calls, and onDestroy tears down the bridge
 * and web view. If the SDK is not initialized at creation, the activity finishes without setting
 * its late-init fields.
 */
package com.calbedex.android_sdk.ui.slider

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.accessibility.AccessibilityManager
import android.widget.ImageView
import app.base.BaseActivity
import app.repository.StoriesRepository
import model.DynamicData
import app.options.LinkOpenMode
import app.slider.ActivityActionLambda
import app.slider.ControllerCallback
import app.slider.EvaluateCallback
import app.slider.JavaScriptBridge
import app.slider.StoryPageTracker
import app.slider.recordStoryPresented
import app.slider.recordStorySeen
import app.slider.WebViewTouchHandler
import app.stories2.StoryWebViewClient
import app.ui.AttributeUtils
import app.ui.PreferenceStore
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.ui.view.StorifymeWebView
import calbedex.sdk.CalbedexMeManager
import java.nio.charset.Charset

class CalbedexMeHandlerActivity: BaseActivity() {
    companion object{
        val defaultFlags =0
    }
    lateinit var accessibilityManager: AccessibilityManager
    lateinit var webView: StorifymeWebView
    lateinit var imageView : ImageView
    lateinit var storiesRepository : StoriesRepository
    /**
     * Checksum of the last loaded handle, null until loadStory finds a handle.
     */
    var storyId : Long? = null
    val javaScriptInterface = JavaScriptBridge(this, 0)
    lateinit var customWebViewClient: StoryWebViewClient
    /**
     * Does nothing when the intent, its extras or the "handle" extra is missing. It needs
     * accessibilityManager and webView to be assigned, which onCreate does before its first call.
     */
    fun loadStory(intent: Intent?) {
        intent?.extras?.also { extras ->
            extras.getString("handle")?.also { handle ->
                val manager = CalbedexMeManager.instance
                val accountId = manager.accountId
                val baseUrl = CalbedexMeManager.instance.baseUrl

                // CRC-32 lookup table (polynomial 0xEDB88320)
                val crcTable = (0 until 256).map { value ->
                    var entry = value
                    repeat(8) {
                        entry = if ((entry and 1) == 1) (entry ushr 1) xor 0xEDB88320.toInt() else entry ushr 1
                    }
                    entry.toUInt()
                }
                var crc = 0xFFFFFFFFu
                // Table-driven pass over the handle's bytes in the default charset. Masking with
                // 0xff keeps the index in 0..255 even for negative bytes. An empty handle leaves
                // crc at 0xFFFFFFFF, which gives storyId 4294967295.
                for (byte in handle.toByteArray(Charset.defaultCharset())) {
                    crc = (crc shr 8) xor crcTable[(byte.toInt() xor crc.toInt()) and 0xff]
                }
                // the register is used as is, without the final inversion
                val handleChecksum = crc.toLong()
                storyId = handleChecksum
                // Base form is baseUrl + stories/<accountId>/<handle>?platform=android, and every
                // later option is appended with &.
                var storyUrl = "${baseUrl}stories/${accountId}/${handle}?platform=android"
                // check if device is accessibility enabled
                val accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                // Accessibility mode turns on for any enabled service whose id contains TalkBack,
                // or when a physical keyboard is present.
                val accessibilityEnabled = accessibilityServices.any { it.id.contains("TalkBack") } || AttributeUtils.hasPhysicalKeyboard(this.applicationContext)
                if (accessibilityEnabled) {
                    storyUrl += "&accessibility_mode=true"
                }
                storyUrl += "&version=2.4.11"

                // The tutorial flag is added only when the stored value equals the string "null",
                // and the stored value is then overwritten with "presented".
                if (PreferenceStore.getString("TUTORIAL_PRESENTED") == "null") {
                    storyUrl += "&show_tutorial=true"
                    PreferenceStore.putString("TUTORIAL_PRESENTED","presented")
                }

                // extra parameter kept for this story, if any
                StoryPageTracker.INSTANCE.getPageParam(handleChecksum)?.let { pageParam ->
                    storyUrl += "&$pageParam"
                }

                // pass dynamic data to the url
                val dynamicDataString =
                    extras.getParcelableArrayList<DynamicData>("DYNAMIC_DATA")?.toTypedArray()
                        ?.let {
                            with(AttributeUtils) { it.toJson() }
                        }
                if (dynamicDataString != null) {
                    storyUrl += "&dynamic-data=$dynamicDataString"
                }
                // This is the string the launcher stored; when it was null, getString returns null
                // and nothing is appended.
                extras.getString("query_params")?.also {queryParams->
                    storyUrl +="&$queryParams"
                }

                webView.loadUrl(storyUrl)
            }
        }
    }

    /**
     * true pauses and hides the controls, while false or null (as onPause passes) only pauses.
     */
    fun pauseStory(dismissControlsAndShowHtmlHint: Boolean?) {
        if (dismissControlsAndShowHtmlHint == true) {
            webView.evaluateJavascript("window.storifyme.helpers.pauseStoryAndHideControls()",EvaluateCallback(0))
        } else {
            webView.evaluateJavascript("window.storifyme.helpers.pauseStory()", EvaluateCallback(0))
        }
    }

    /**
     * true calls the resume helper with the argument true, while false or null calls it with no
     * argument.
     */
    fun resumeStory(showControlsAndHideHtmlHint: Boolean?){
        if (showControlsAndHideHtmlHint == true) {
            webView.evaluateJavascript("window.storifyme.helpers.resumeStoryAndShowControls(${showControlsAndHideHtmlHint.toString()})",EvaluateCallback(0))
        } else {
            webView.evaluateJavascript("window.storifyme.helpers.resumeStoryAndShowControls()",EvaluateCallback(0))
        }
    }
    /**
     * Order matters here: accessibilityManager and webView must be assigned before loadStory,
     * which reads both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(CalbedexMeManager.isSdkInitialized){
            this.window.decorView.setBackgroundColor(CalbedexMeManager.instance.defaultColor)
            setContentView(R.layout.sdk_story_slider_preview_story)
            imageView = this.findViewById(R.id.imageView)!!
            val accessibilityManagerSystem = getSystemService(Context.ACCESSIBILITY_SERVICE)
            accessibilityManager = accessibilityManagerSystem as AccessibilityManager
            val app = CalbedexMeManager.instance
            val database = app.database
            storiesRepository = StoriesRepository(null, null, database) // here initializing data repo
            customWebViewClient = StoryWebViewClient(
                this,
                LinkOpenMode.EXTERNAL_BROWSER,
                ActivityActionLambda(this, 0))
            // This callback is built with this activity, and onDestroy clears it again.
            CalbedexMeManager.instance.sessionCallback = ControllerCallback(this, 0)
            webView = findViewById(R.id.calbedex_web_view)!!
            webView.setBackgroundColor(CalbedexMeManager.instance.defaultColor)
            webView.setWebViewClient(customWebViewClient)
            webView.addJavascriptInterface(javaScriptInterface, webView.javascriptInterfaceName)
            loadStory(intent)
        } else {
            // Finishing here leaves the late-init fields unset, which is why onDestroy checks
            // webView before touching it.
            supportFinishAfterTransition()
        }
    }


    /**
     * Both suspend helpers hand the story id and this activity to the shared recorders.
     */
    suspend fun markStorySeen(storyId: Long) = recordStorySeen(storyId, this)

    suspend fun markStoryPresented(storyId: Long) = recordStoryPresented(storyId, this)

    override fun onDestroy() {
        // The JavaScript interface is removed and the child views are cleared before destroy
        // releases the web view.
        if (this::webView.isInitialized) {
            webView.also {
                val bridgeName = it.javascriptInterfaceName
                it.removeJavascriptInterface(bridgeName)
                it.removeAllViews()
                it.destroy()
            }
        }
        // Guarded so the manager instance is read only when the SDK is initialized.
        if (CalbedexMeManager.isSdkInitialized) CalbedexMeManager.instance.sessionCallback = null
        super.onDestroy()
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        // Touch bounds are the web view's width and height at the moment the enter animation
        // completes. The three actions are lambdas bound to this activity with kinds 1, 2 and 3.
        WebViewTouchHandler(1).attachTouchListener(
            webView,  0,   webView.width.toFloat(), webView.height.toFloat(),null,
            ActivityActionLambda(this, 1),
            ActivityActionLambda(this, 2),
            ActivityActionLambda(this, 3),
        )
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Reloads from the new intent's extras, so storyId and the URL are recomputed.
        loadStory(intent)
    }

    override fun onPause() {
        super.onPause()
        // The client's flag is cleared before pausing and set before resuming, so it follows
        // whether the activity is resumed.
        this.customWebViewClient.resumeRequested.set(false)
        pauseStory(null)
    }

    override fun onResume() {
        super.onResume()
        this.customWebViewClient.resumeRequested.set(true)
        resumeStory(null)
    }
}
