/*
 * Packs a Runnable that does one of several unrelated jobs, chosen by kind, on four untyped
 * arguments that each branch casts to the types it expects, so a mismatched argument throws
 * ClassCastException from run. Depending on kind, a branch hands work straight to a listener or
 * static helper, forwards a WebView error to Dart over a Flutter message channel, persists data,
 * schedules an event, or styles a story title view. Any kind above 9 instead builds and
 * initializes a named app from an options message. Results leave only through callbacks or a
 * TaskCompletionSource, never through a return value. Each instance keeps all its state in its
 * constructor fields.
 */
package app.task

import android.content.Context
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.fragment.app.FragmentActivity

import app.bridge.AppToMapTask
import app.callback.ScheduleCallback
import app.channel.ChannelMessenger
import app.model.ConfigurationEntity
import app.config.DefaultConfiguration
import app.core.CorePlugin
import app.core.InitializeResponse
import app.core.OptionsMessage
import app.events.SessionEventInfo
import app.events.SessionEventListener
import app.story.StoryItem2
import app.firebase.AppInstance
import app.firebase.AppOptions
import app.util.BehaviourMapper
import app.media.MediaEventData
import app.media.MediaEventDispatcher
import app.media.MediaEventListener
import app.media.MediaPeriodKey
import io.flutter.plugin.common.BasicMessageChannel
import app.story.db.TemplateDao
import app.model.WidgetDao
import app.persistence.LocalEventStore
import app.scheduling.EventScheduler
import app.session.SessionEventDispatcher
import app.share.ReferralStore
import app.storage.MetadataStore
import app.story.db.EnumSwitchMaps
import app.config.ThemeSettings
import app.transport.DestinationContext
import app.transport.EventPayload
import app.ui.AttributeUtils
import app.upload.EventBackend
import app.util.DimenUtils
import app.webview.ReplyCallback
import app.webview.ReplyListener
import app.webview.ResultHandler
import app.webview.WebViewClientProxy
import app.stories2.WidgetLayout
import app.work.PersistEventTask

import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.calbedex.android_sdk.ui.view.StoryItem

import `in`.juspay.hypersdk.core.JuspayServices
import `in`.juspay.hypersdk.utils.LogType
import `in`.juspay.hypersdk.utils.TrackerFallback
import `in`.juspay.services.HyperServices

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.logging.Logger

import org.json.JSONObject

/**
 * kind alone decides what owner, input, extra and detail must be; any value outside 0 through 9
 * falls to the app-initialization branch, so an unexpected code is not rejected.
 */
class DispatchTask(
    private val owner: Any?,
    private val input: Any?,
    private val extra: Any?,
    private val detail: Any?,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                owner as TemplateDao
                input as ArrayList<*>
                extra as ResultCallback
                detail as CompletionListener
                // Any Exception from processItems becomes false instead of escaping, and the
                // boolean is packed with detail into a ResultTask that extra executes, so the
                // outcome is reported whether or not processing succeeded.
                extra.execute(
                    ResultTask(
                        try {
                            DimenUtils.processItems(owner.context as Context, input)
                            true
                        } catch (e: Exception) {
                            false
                        }, detail
                    )
                )
            }
            1 -> {
                owner as WebViewClientProxy
                input as WebView
                extra as WebResourceRequest
                detail as WebResourceError
                val callback = ResultHandler(3)
                val registrar = owner.api.registrar
                val codec = registrar.codec
                // The error goes to the Dart side as a four-element list in the order client,
                // view, request, error, encoded with the registrar's codec. The channel name must
                // match the one the Dart handler listens on. The reply is routed to a new
                // ResultHandler through ReplyCallback.
                BasicMessageChannel(
                    registrar.primary as ChannelMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                    codec,
                    null
                ).send(
                    listOf(owner, input, extra, detail), ReplyCallback(callback, 8)
                )
            }
            2 -> {
                owner as WebViewClientProxy
                input as WebView
                extra as WebResourceRequest
                detail as WebResourceResponse
                val callback = ResultHandler(3)
                val registrar = owner.api.registrar
                val codec = registrar.codec
                // Same flow as kind 1 but on the HTTP-error channel, carrying the
                // WebResourceResponse in place of an error and taking the reply through
                // ReplyListener.
                BasicMessageChannel(
                    registrar.primary as ChannelMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError",
                    codec,
                    null
                ).send(
                    listOf(owner, input, extra, detail), ReplyListener(callback, 6)
                )
            }
            3 -> {
                owner as MediaEventDispatcher
                input as MediaEventListener
                extra as MediaPeriodKey
                detail as MediaEventData

                // The dispatcher contributes only its windowIndex, and the listener is called on
                // whatever thread runs this task.
                input.onMediaEvent(owner.windowIndex, extra, detail)
            }
            4 -> {
                owner as SessionEventDispatcher
                input as SessionEventListener
                extra as SessionEventInfo
                detail as MediaEventData

                // Mirrors kind 3 for session listeners, still passing a MediaEventData as the data
                // argument.
                input.onSessionEvent(owner.windowIndex, extra, detail)
            }
            5 -> {
                val trackerFallback = owner as TrackerFallback
                val juspayServices = input as JuspayServices
                val jsonObject = extra as JSONObject
                val logType = detail as LogType

                // The four arguments are forwarded unchanged to a static helper on
                // TrackerFallback, and nothing else happens in this branch.
                TrackerFallback.a(trackerFallback, juspayServices, jsonObject, logType)
            }
            6 -> {
                owner as WidgetDao
                input as String
                extra as Map<String, Any>
                detail as List<Map<String, Any>>

                // Each part is written only when present: the marked reference only if it is
                // non-null, and the map and list only if non-empty, so an update with none of them
                // writes nothing for input. The reference's mark is not read.
                val value = (owner.markedValue as AtomicMarkableReference<*>).reference as String?
                val store = (owner.metadataStore as MetadataStore)

                if (value != null) store.writeReference(
                    input,
                    (owner.markedValue as AtomicMarkableReference<*>).reference as String
                )
                if (extra.isNotEmpty()) store.writeMap(input, extra, false)
                if (detail.isNotEmpty()) store.writeList(input, detail)
            }
            7 -> {
                owner as EventScheduler
                val schedulingContext = input as DestinationContext
                val eventContext = extra as ScheduleCallback
                val event = detail as EventPayload
                // Each path through this branch ends with a call to onSchedule: an error for an
                // unregistered backend, null after persisting, or the caught exception.
                val backendName = schedulingContext.backendName
                val logger: Logger = EventScheduler.LOGGER
                try {
                    val backend = owner.backendRegistry.get(backendName)
                    // A missing backend is logged and then reported through the callback as an
                    // IllegalArgumentException rather than thrown.
                    if (backend == null) {
                        val msg = "Transport backend '$backendName' is not registered"
                        logger.warning(msg)
                        eventContext.onSchedule(IllegalArgumentException(msg))
                    } else {
                        // The backend decorates the payload first, and only the decorated event is
                        // handed to the store's critical section.
                        val persistedEvent = (backend as EventBackend).decorate(event)
                        val uploader = owner.guard
                        (uploader as LocalEventStore).runCriticalSection(
                            PersistEventTask(owner, schedulingContext, persistedEvent, 8)
                        )

                        // Success is signalled only after runCriticalSection returns without
                        // throwing; an exception from it goes to the catch below instead.
                        eventContext.onSchedule(null)
                    }
                } catch (e: Exception) {
                    logger.warning("Error scheduling event " + e.message)
                    eventContext.onSchedule(e)
                }

            }
            8 -> {
                // The service object, activity, container view and JSON payload are forwarded to a
                // static helper on HyperServices, and no result is read back.
                HyperServices.e(
                    owner as HyperServices,
                    input as FragmentActivity,
                    extra as ViewGroup,
                    detail as JSONObject
                )
            }
            9 -> {
                owner as StoryItem
                input as WidgetLayout
                extra as ReferralStore
                detail as StoryItem2

                // All styling targets the title view; extra supplies theme settings, a
                // configuration and a DefaultConfiguration fallback.
                owner.tvName.apply {

                    // A single line only for the FIXED layout when the story title position is not 2; every
                    // other case allows four lines.
                    maxLines = if (input == WidgetLayout.FIXED && extra.getStoryTitlePosition() != 2)
                        1
                    else
                        3 + 1

                    ellipsize = TextUtils.TruncateAt.END

                    // The primary alignment wins unless it is unset (0); then the defaults apply.
                    var alignment = View.TEXT_ALIGNMENT_CENTER
                    val story: ReferralStore? = extra
                    if (story != null) {
                        var textAlign = story.configuration?.itemTextAlign ?: 0
                        if (textAlign == 0) {
                            textAlign = (story.fallback as DefaultConfiguration).itemTextAlign
                        }
                        if (textAlign != 0) {
                            // The chosen value passes through BehaviourMapper.ordinal into the
                            // switch map: an entry of 1 gives start, 2 gives end, and anything
                            // else gives center. If both the configuration and the fallback give
                            // 0, the centered default stays.
                            alignment = when (EnumSwitchMaps.textAlignSwitchMap[BehaviourMapper.ordinal(textAlign)]) {
                                1 -> View.TEXT_ALIGNMENT_TEXT_START
                                2 -> View.TEXT_ALIGNMENT_TEXT_END
                                else -> View.TEXT_ALIGNMENT_CENTER
                            }
                        }
                    }
                    textAlignment = alignment
                    // Gravity keeps the text at the top and centered horizontally, whatever
                    // textAlignment was chosen.
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP

                    val settings = extra.themeSettings
                    val defaults = extra.fallback as DefaultConfiguration
                    // Visibility, color and size each take the first non-null of theme settings,
                    // then configuration, then defaults. For example, storyTitleVisible null and
                    // itemTitleShow false gives GONE without reaching the default.
                    visibility = if (settings.storyTitleVisible
                            ?: extra.configuration?.itemTitleShow
                            ?: defaults.storyTextIsVisible
                    )
                        View.VISIBLE
                    else
                        View.GONE

                    // Only the configuration color passes through AttributeUtils.parseColor; the
                    // theme and default colors are used as they are.
                    setTextColor(settings.storyTitleColor ?: extra.configuration?.itemColor?.let { AttributeUtils.parseColor(it) } ?: defaults.storyTextColor)

                    val value = settings.storyTitleSize
                        ?: extra.configuration?.itemFontSize
                        ?: defaults.storyTextSize

                    // The textSize setter takes scaled pixels, so a size of 14 renders as 14sp.
                    textSize = value.toFloat()

                    text = detail.story.name

                    extra.defaultFont()

                    AttributeUtils.ensureInitialized(context)
                }
            }
            else -> {
                // Validation and option building report failure into source and return early, so
                // initialization never starts without a non-empty apiKey and appId.
                val message = input as OptionsMessage
                val source = detail as TaskCompletionSource<InitializeResponse>
                val plugin = owner as CorePlugin
                val options: AppOptions
                val authDomain: String?
                try {
                    val apiKey = message.apiKey
                    // checkNotEmpty throws IllegalArgumentException with the given message for a
                    // null or empty string, and the catch below turns that into a failed source.
                    Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.")
                    val appId = message.appId
                    Preconditions.checkNotEmpty(appId, "ApplicationId must be set.")
                    options = AppOptions(
                        appId,
                        apiKey,
                        message.databaseUrl,
                        message.trackingId,
                        message.messagingSenderId,
                        message.storageBucket,
                        message.projectId
                    )
                    // Looper.prepare throws when the current thread already has a Looper; that
                    // exception is swallowed, so threads with or without one both continue.
                    try {
                        Looper.prepare()
                    } catch (e: Exception) {
                    }
                    authDomain = message.authDomain
                } catch (e: Exception) {
                    source.setException(e)
                    return
                }
                val name = extra as String
                try {
                    if (authDomain != null) {
                        // The custom auth domain is recorded under the app name before
                        // initialization, and only when one was given.
                        CorePlugin.customAuthDomains.put(name, authDomain)
                    }
                    val app = AppInstance.initialize(options, plugin.applicationContext, name)
                    val appSource = TaskCompletionSource<Any>()
                    // The app is converted on Flutter's cached thread pool while this thread
                    // blocks in Tasks.await, which throws on the main thread, so this branch must
                    // run elsewhere. The awaited result is cast to InitializeResponse to complete
                    // source; a failed task or a failed cast fails source instead.
                    FlutterFirebasePlugin.cachedThreadPool.execute(AppToMapTask(plugin, app, appSource, 18))
                    source.setResult(Tasks.await(appSource.task) as InitializeResponse)
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
        }
    }
}
