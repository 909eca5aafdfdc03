/*
 * A fragment that shows one story page in a web view and drives its playback through JavaScript
 * helpers under window.storifyme.helpers. The caller sets the public fields before the view
 * exists, because onViewCreated reads linkTarget, displayMode and navigatorRef to set up the web
 * view, its clients, the parent's bridge and rounded corners. onResume and onPause add the page to
 * and remove it from the parent SliderFragment's pageViews, resume or pause playback, and switch
 * accessibility visibility and web view focusability. The companion's loadStoryContent builds the
 * story or ad URL and either loads it directly or renders a cached HTML template with that URL as
 * base.
 */
package app.slider

import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.model.AdsConfigEntity
import app.story.StoryItem2
import app.stories2.StoryWebViewClient
import app.stories2.VideoPosterChromeClient
import app.ads.AdProvider
import app.ads.AdType
import model.DynamicData
import app.options.LinkOpenMode
import app.ui.AttributeUtils
import app.ui.PreferenceStore
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.ui.view.StorifymeWebView
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import org.json.JSONObject
import calbedex.sdk.ObjectFactory
import calbedex.sdk.CalbedexMeManager

class StoryFragment : Fragment() {
	lateinit var webView: StorifymeWebView
	var storyParams: StoryItem2? = null
	/**
	 * dispatchPlayState compares this with the incoming index, so only the page whose index
	 * matches forwards the sound state.
	 */
	var currentIndex: Int = -1
	/**
	 * pauseStory sets this to 2 and both resume methods set it to 1.
	 */
	var playbackState: Int = 2
	var totalSlides: Int = 0
	var currentSlide: Int = 0
	var storyPosition: Int = 0
	/**
	 * The navigator may already be gone, so every read goes through get() and a null result counts
	 * as TalkBack being off or the navigation call being skipped.
	 */
	var navigatorRef: WeakReference<StoryNavigator>? = null
	var bridge: StoryBridge? = null
	var resumeOnStart: Boolean = false
	var linkTarget: LinkOpenMode? = null
	/**
	 * Assigned in onViewCreated, and onPause and onResume dereference it, so they can only run
	 * after the view has been created.
	 */
	lateinit var customWebViewClient: StoryWebViewClient
	var dynamicData: Array<DynamicData>? = null
	var touchHandler: WebViewTouchHandler? = null
	var showTutorial: Boolean = false
	/**
	 * loadStoryContent sets this first, even when it returns early, and onResume launches
	 * ControllerSuspendCall only while it is still false.
	 */
	var storyStarted: Boolean = false
	/**
	 * Value 1 gives rounded corners and shows controls by default on resume, 2 adds the shorts
	 * safe-area parameters, and resumeStoryWithControls throws for any other value.
	 */
	var displayMode: Int = 1
	var safeAreaTopPadding: Int = 0
	var safeAreaBottomPadding: Int = 0
	internal var adsConfig: AdsConfigEntity? = null
	/**
	 * Set after each resume, and while it is true focusAccessibilityControl(false) returns at
	 * once; onPause clears it.
	 */
	var controlsHidden: Boolean = false
	/**
	 * Records that onResume made the web view focusable, so that onPause undoes it only once.
	 */
	var focusManaged: Boolean = false
	var slideAnnounced: Boolean = false
	var storyChanged: Boolean = false
	var scrollState: Int = 0
	var audioState: StoryAudioState? = null

	override fun onCreateView(
		inflater: android.view.LayoutInflater,
		container: android.view.ViewGroup?,
		savedInstanceState: android.os.Bundle?,
	): android.view.View {
		val rootView = inflater.inflate(R.layout.fragment_story_page, container, false)
		return rootView
	}

	override fun onDestroyView() {
		bridge = null
		// webView is lateinit, so this teardown relies on onViewCreated having run for this view.
		webView.removeJavascriptInterface(webView.javascriptInterfaceName)
		webView.removeAllViews()
		webView.destroy()
		super.onDestroyView()
	}

	override fun onPause() {
		super.onPause()
		(parentFragment as? SliderFragment)?.pageViews?.remove(this)
		customWebViewClient.resumeRequested.set(false)
		// The page and its web view are hidden from accessibility services while the page is not
		// in front, and onResume sets both back to YES.
		view?.importantForAccessibility =
			android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
		view
			?.findViewById<StorifymeWebView?>(R.id.sdk_story_webview)
			?.importantForAccessibility =
			android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
		// A null argument takes the plain pause branch, which leaves the controls as they are.
		pauseStory(null)
		controlsHidden = false
		resumeOnStart = false
		if (focusManaged) {
			focusManaged = false
			setWebViewFocusable(false)
		}
	}

	override fun onResume() {
		super.onResume()
		if (!storyStarted) {
			// The coroutine is tied to the fragment's lifecycleScope, so it is cancelled if the
			// fragment is destroyed.
			this.lifecycleScope.launch { ControllerSuspendCall(this@StoryFragment)() }
		}
		customWebViewClient.resumeRequested.set(true)
		view?.importantForAccessibility =
			android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES
		view
			?.findViewById<StorifymeWebView?>(R.id.sdk_story_webview)
			?.importantForAccessibility =
			android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES
		// With null, autoHide resolves to true in display mode 1 and to false in mode 2.
		resumeStoryWithControls(null)
		(parentFragment as? SliderFragment)?.pageViews?.add(this)
		// force is true so that focus moves to the controls button even while controlsHidden is
		// still set.
		focusAccessibilityControl(true)
		if (showTutorial) {
			// The web view takes focus after 1500 ms.
			android.os.Handler(android.os.Looper.getMainLooper())
				.postDelayed({
					webView.requestFocus()
					webView.sendAccessibilityEvent(
						android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED
					)
				}, 1500L)
		}
		// The web view stays non-focusable and disabled from onViewCreated until this point.
		setWebViewFocusable(true)
		focusManaged = true
	}

	override fun onViewCreated(
		view: android.view.View,
		savedInstanceState: android.os.Bundle?,
	) {
		super.onViewCreated(view, savedInstanceState)
		val ctx = requireContext()
		// If linkTarget is unset, links open in the external browser; it must be set before the
		// view is created to have any effect.
		val target = linkTarget ?: LinkOpenMode.EXTERNAL_BROWSER
		customWebViewClient = StoryWebViewClient(ctx, target, ObjectFactory.noOpCallback)
		view.importantForAccessibility =
			android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
		val parent = parentFragment as? SliderFragment
		// Without a parent bridge, no JavaScript interface is added to the web view.
		bridge = parent?.bridge
		val wv = view.findViewById<StorifymeWebView>(R.id.sdk_story_webview)!!
		wv.setBackgroundColor(CalbedexMeManager.instance.defaultColor)
		wv.webViewClient = customWebViewClient
		wv.webChromeClient = VideoPosterChromeClient()
		bridge?.let { controller ->
			wv.addJavascriptInterface(controller, wv.javascriptInterfaceName)
		}
		wv.importantForAccessibility =
			android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
		webView = wv
		setWebViewFocusable(false)
		// default experience: rounded corners
		if (displayMode == 1) {
			// The 8 dp radius falls back to 0 when the fragment has no context.
			val radius = context?.let { AttributeUtils.dpToPx(8) }?.toFloat() ?: 0f
			webView.clipToOutline = true
			webView.outlineProvider = RoundedOutlineProvider(radius)
		}
		val talkBackEnabled = navigatorRef?.get()?.isTalkBackEnabled() ?: false
		updateViewVisibility(talkBackEnabled)
		this.lifecycleScope.launch { loadArguments(view) }
	}

	/**
	 * Moves accessibility focus to the controls button only when the navigator reports TalkBack
	 * and the system AccessibilityManager is enabled; a missing context, view or button makes it
	 * do nothing.
	 */
	fun focusAccessibilityControl(force: Boolean) {
		if (!force && controlsHidden) return
		if (navigatorRef?.get()?.isTalkBackEnabled() == true) {
			val ctx = context
			if (ctx != null) {
				val am = ctx.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE)
					as android.view.accessibility.AccessibilityManager
				if (am.isEnabled) {
					val root = view ?: return
					root
						.findViewById<android.view.View?>(
							R.id.sdk_story_accessibility_conrolls_btn
						)
						?.let {
							it.requestFocus()
							it.sendAccessibilityEvent(
								android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED
							)
						}
				}
			}
		}
	}

	/**
	 * The pause button and content wrapper are shown only in accessibility mode, and the controls
	 * button is always hidden here. In accessibility mode the traversal order is set so the
	 * controls button follows the wrapper, the web view follows the controls, the pause button
	 * follows the web view and the wrapper follows the pause button.
	 */
	fun updateViewVisibility(isAccessibilityEnabled: Boolean) {
		val root = view
		val pauseButton =
			root?.findViewById<android.view.View?>(R.id.sdk_pause_button)
		pauseButton?.visibility =
			if (isAccessibilityEnabled) android.view.View.VISIBLE else android.view.View.GONE
		val contentWrapper =
			root?.findViewById<android.view.View?>(R.id.sdk_story_content_wrapper)
		contentWrapper?.visibility =
			if (isAccessibilityEnabled) android.view.View.VISIBLE else android.view.View.GONE
		val controlsButton =
			root?.findViewById<android.view.View?>(R.id.sdk_story_accessibility_conrolls_btn)
		controlsButton?.visibility = android.view.View.GONE
		if (isAccessibilityEnabled) {
			val controlsButton =
				root?.findViewById<android.view.View?>(
					R.id.sdk_story_accessibility_conrolls_btn
				)
			val pauseButton =
				root?.findViewById<android.view.View?>(R.id.sdk_pause_button)
			val contentWrapper =
				root?.findViewById<android.view.View?>(R.id.sdk_story_content_wrapper)
			if (
				controlsButton == null ||
					pauseButton == null ||
					contentWrapper == null
			) {
				return
			}
			controlsButton.accessibilityTraversalAfter = contentWrapper.id
			webView.accessibilityTraversalAfter = controlsButton.id
			pauseButton.accessibilityTraversalAfter = webView.id
			contentWrapper.accessibilityTraversalAfter = pauseButton.id
		}
	}

	/**
	 * isEnabled is switched together with focusability, so a non-focusable web view is also
	 * disabled.
	 */
	private fun setWebViewFocusable(focusable: Boolean) {
		webView.isFocusable = focusable
		webView.isEnabled = focusable
		webView.isFocusableInTouchMode = focusable
	}

	// The a11y previous/next buttons act like the arrow keys.
	fun onPreviousClicked() {
		navigatorRef?.get()?.showPreviousSlide()
	}

	fun onNextClicked() {
		navigatorRef?.get()?.showNextSlide()
	}

	/**
	 * A state of 2 passes true to playStorySound and any other value passes false; audioState
	 * receives the raw state.
	 */
	fun dispatchPlayState(state: Int, index: Int) {
		if (currentIndex == index) {
			val isPlaying = state == 2
			webView.evaluateJavascript(
				"window.storifyme.helpers.playStorySound($isPlaying)",
				EvaluateCallback(1),
			)
			audioState?.setState(state)
		}
	}

	/**
	 * Forwards the value only when this page shows the story with the given id, and escapes both
	 * strings so they stay inside the single quotes of the JavaScript call.
	 */
	fun passStorageToWeb(key: String, value: String, id: Long) {
		val params = storyParams
		val story = params?.story
		if (story != null && story.id == id) {
			webView.evaluateJavascript(
				"window.storifyme.helpers.passStorageValue('{key}', '{value}')"
					.replace("{key}", escapeJsString(key))
					.replace("{value}", escapeJsString(value)),
				EvaluateCallback(1),
			)
		}
	}

	// Escapes text for use inside a single-quoted JavaScript string literal
	private fun escapeJsString(text: String): String =
		text.replace("\\", "\\\\")
			.replace("'", "\\'")
			.replace("\n", "\\n")
			.replace("\r", "\\r")

	/**
	 * true also hides the controls, while null or false pauses only.
	 */
	fun pauseStory(controls: Boolean?) {
		if (controls == true) {
			webView.evaluateJavascript(
				"window.storifyme.helpers.pauseStoryAndHideControls()",
				EvaluateCallback(1),
			)
		} else {
			webView.evaluateJavascript(
				"window.storifyme.helpers.pauseStory()",
				EvaluateCallback(1),
			)
		}
		playbackState = 2
	}

	/**
	 * Calls the show-controls helper without an argument, unlike resumeStoryWithControls, and a
	 * missing story id is passed to playStorySound as 0.
	 */
	fun resumeStory() {
		webView.evaluateJavascript(
			"window.storifyme.helpers.resumeStoryAndShowControls()",
			EvaluateCallback(1),
		)
		audioState?.playStorySound(storyParams?.story?.id ?: 0L, webView, false)
		playbackState = 1
		// This runs before controlsHidden is set to true, so it still sees the value from before
		// the resume.
		focusAccessibilityControl(false)
		controlsHidden = true
	}

	fun resumeStoryWithControls(autoHide: Boolean?) {
		val show: Boolean =
			when (displayMode) {
				1 ->
					autoHide ?: true
				2 ->
					autoHide ?: false
				else -> throw NoWhenBranchMatchedException()
			}
		webView.evaluateJavascript(
			"window.storifyme.helpers.resumeStoryAndShowControls($show)",
			EvaluateCallback(2),
		)
		audioState?.playStorySound(storyParams?.story?.id ?: 0L, webView, false)
		playbackState = 1
		focusAccessibilityControl(false)
		controlsHidden = true
	}

	companion object {
		/**
		 * Ad stories need a present and enabled ads config, and otherwise nothing is loaded; other
		 * stories get platform, pause, page, accessibility, version and experience parameters
		 * appended to their URL.
		 */
		suspend fun loadStoryContent(fragment: StoryFragment) {
			fragment.storyStarted = true
			val item = fragment.storyParams ?: return
			val story = item.story
			val storyType = story.storyType
			if (storyType == AdType.AD || storyType == AdType.CUSTOM_AD) {
				val config = fragment.adsConfig ?: return
				if (!config.enabled) return
				val mgr = CalbedexMeManager.instance
				val accountId = mgr.accountId
				val cdnBaseUrl = mgr.baseUrl
				val provider = config.provider
				var url = story.url ?: ""
				// Any provider other than STORIFYME replaces the story URL with a monetize URL
				// that carries the ad config as JSON. Uri.encode keeps only the listed unreserved
				// characters, so braces, quotes and colons are percent-encoded.
				if (provider != AdProvider.STORIFYME) {
					val adConfigJson = JSONObject()
					adConfigJson.put("provider", provider)
					adConfigJson.put("startAdsAt", config.startAdsAt)
					adConfigJson.put("frequency", config.frequency)
					adConfigJson.put("maxCount", config.maxCount)
					adConfigJson.put("enabled", config.enabled)
					val settingsJson = JSONObject()
					settingsJson.put("adLabel", config.adLabel)
					settingsJson.put("adLabelBackground", config.adLabelBackground)
					settingsJson.put("adLabelColor", config.adLabelColor)
					settingsJson.put("allowAdSkip", config.allowAdSkip)
					settingsJson.put("minAutoAdvance", config.minAutoAdvance)
					settingsJson.put("adLabelFontSize", config.adLabelFontSize)
					adConfigJson.put("settings", settingsJson)
					val configJson = JSONObject()
					configJson.put("adUnitPath", config.adUnitPath)
					adConfigJson.put("config", configJson)
					val encoded = Uri.encode(
						adConfigJson.toString(),
						"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.~"
					)
					url = "${cdnBaseUrl}monetize/v1/${accountId}/ad?widget=${story.widgetId}&mode=ad&pause_story=true&platform=web#config=${encoded}"
				}
				// For CUSTOM this text is appended after the #config= part, so it becomes part of
				// the URL fragment.
				if (provider == AdProvider.CUSTOM) {
					url = "${url}&ad-config=${story.content}"
				}
				fragment.webView.loadUrl(url)
				return
			}
			val extra = item.queryParams
			// story.url is expected to already contain a query string, since every parameter is
			// joined with an ampersand.
			var url = if (extra != null) {
				"${story.url}&platform=android&pause_story=true&${extra}"
			} else {
				"${story.url}&platform=android&pause_story=true"
			}
			// Extra page parameters are looked up per story id and appended when present.
			val extraQuery = StoryPageTracker.INSTANCE.getPageParam(story.id)
			if (extraQuery != null) {
				url = "${url}&${extraQuery}"
			}
			if (!url.contains("cid=")) {
				// throws if the SDK has not been initialized
				CalbedexMeManager.instance
			}
			// Accessibility mode is requested when TalkBack is on or the device has a physical
			// keyboard.
			val accessibilityEnabled =
				fragment.navigatorRef?.get()?.isTalkBackEnabled() == true ||
					fragment.context?.let { ctx ->
						AttributeUtils.hasPhysicalKeyboard(ctx)
					} == true
			if (accessibilityEnabled) {
				url = "${url}&accessibility_mode=true"
			}
			url = "${url}&version=2.4.11"
			// shorts experience
			if (fragment.displayMode == 2) {
				val sdkDensity =
					CalbedexMeManager.instance.resources.displayMetrics
						.density
				// Pixels are converted to dp and rounded up, e.g. 1080 px at density 2.75 gives
				// 392.73, then 393.
				val topInset = Math.ceil((fragment.safeAreaTopPadding / sdkDensity).toDouble()).toFloat()
				val bottomInset =
					Math.ceil((fragment.safeAreaBottomPadding / sdkDensity).toDouble()).toFloat()
				url =
					"${url}&experience-type=SHORTS&safeAreaInsetsTopPadding=${topInset}&safeAreaInsetsBottomPadding=${bottomInset}"
			} else if (fragment.showTutorial) {
				// The tutorial flag is added only while the stored value equals the string "null";
				// storing "presented" afterwards keeps later pages from showing it again.
				if (PreferenceStore.getString("TUTORIAL_PRESENTED") == "null") {
					url = "${url}&show_tutorial=true"
					PreferenceStore.putString("TUTORIAL_PRESENTED", "presented")
				}
			}
			val db = CalbedexMeManager.instance.database
			val dao = db.templateDao()
			// When both a cached template and story content exist, the HTML is built locally;
			// otherwise the URL is loaded directly.
			val template = dao.load()
			val fragmentTemplate = story.content
			if (template != null && fragmentTemplate != null) {
				// The slide markup, the story metadata JSON and the dynamic data each replace a
				// comment placeholder in the template.
				var resolvedHtml =
					template.html.replace(
						"/*** STORY_SLIDES_TEMPLATE ***/",
						fragmentTemplate,
					)
				val storyJson =
					JSONObject()
						.put("id", story.id)
						.put("widgetId", story.widgetId)
						.put("handle", story.handle)
						.put("name", story.name)
						.put("live", story.live)
						.put("originalPoster", story.originalPoster)
						.put("resizedPoster", story.resizedPoster)
						.put("thumbnail", story.thumbnail)
						.put("posterPortrait", story.posterPortrait)
						.put("posterLandscape", story.posterLandscape)
						.put("posterSquare", story.posterSquare)
						.put("published", story.published)
						.put("publishedAt", story.publishedAt)
						.put("updatedAt", story.updatedAt)
						.put("deeplink", story.deeplink)
						.toString()
				resolvedHtml =
					resolvedHtml.replace(
						"/*** STORY_MOBILE_DATA ***/",
						storyJson,
					)
				val dynData = fragment.dynamicData
				if (dynData != null) {
					// Dynamic data is inserted only when its JSON conversion returns a value;
					// otherwise its placeholder stays in the HTML.
					val dynJson = with(AttributeUtils) { dynData.toJson() }
					if (dynJson != null) {
						resolvedHtml =
							resolvedHtml.replace(
								"/*** STORY_MOBILE_DYNAMIC_DATA ***/",
								dynJson,
							)
					}
				}
				// The story URL, with all appended parameters, is the base URL, so relative
				// resources and location reads in the page resolve against it.
				fragment.webView.loadDataWithBaseURL(
					url,
					resolvedHtml,
					"text/html",
					"UTF-8",
					null,
				)
			} else {
				fragment.webView.loadUrl(url)
			}
		}
	}
}
