/*
 * Receives calls from Dart on the storifyme_flutter channel and routes each method name to the
 * CalbedexMe SDK manager, preferences or a launcher, replying through its Result.
 * onAttachedToEngine must run first, because it creates the channel that other classes reach
 * through the public channel field and registers the platform view factory. The activity callbacks
 * track the current activity, which init, getWidgetCachedHeight and openStoryByHandle read. While
 * there is no activity, those calls still reply but do nothing or return null. init creates or
 * reuses the shared manager that the playback and notification methods rely on.
 */
package app.story

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.fragment.app.FragmentActivity
import app.stories.StoriesViewFactory
import app.ui.PreferenceStore
import com.calbedex.android_sdk.PreviewStoryByHandleLauncher
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import app.repository.TemplatesRepository
import calbedex.sdk.ControlsCallbackProxy
import calbedex.sdk.CalbedexMeManager

/**
 * Bridges the storifyme_flutter channel to the CalbedexMe SDK and registers the stories view
 * factory.
 */
class StorifymePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that handles the communication between Flutter and native code.
  /// It is registered when the engine is attached and unregistered when the Flutter engine
  /// is detached.
  lateinit var channel: MethodChannel
  /**
   * Set on attach and reattach and cleared on either kind of detach.
   */
  private var activity: Activity? = null

  // Callbacks handed to the SDK manager on init
  private val eventListener = StoryListener(this, 18)

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    val binaryMessenger = flutterPluginBinding.binaryMessenger
    // The channel is assigned only here, so reading channel before the engine attaches throws.
    channel = MethodChannel(binaryMessenger, "storifyme_flutter")
    channel.setMethodCallHandler(this)
    val factory = StoriesViewFactory(binaryMessenger, 1)
    // Dart creates this platform view by passing exactly this view type string.
    flutterPluginBinding.platformViewRegistry.registerViewFactory("com.storifyme/StoriesViewWidget", factory)
  }
  
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The cast throws if the host activity is not a FragmentActivity.
    activity = binding.activity as FragmentActivity
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity as FragmentActivity
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "init") {
      // The arguments must be a map. If accountId or apiKey is missing, setup is skipped but the
      // call still replies success.
      val args = call.arguments as Map<String, String>
      val accountId = args["accountId"]
      val apiKey = args["apiKey"]
      val environment = args["environment"] ?: "EU"

      val context = activity
      if (context != null) {
        if (accountId != null && apiKey != null) {
          // Names are matched case-insensitively, so "US" gives 2 and "Dev" gives 3. Unknown names
          // fall back to 1, the same as eu.
          val apiEnv = when (environment.lowercase()) {
            "us" -> 2
            "dev" -> 3 
            "eu" -> 1
            else -> 1
          }
          
          // A new manager is built only on the first init or when the account changes. A repeat
          // init with the same accountId keeps the old instance, so switching from EU to US for
          // one account keeps the EU setting.
          if (!CalbedexMeManager.isSdkInitialized || CalbedexMeManager.instance.accountId != accountId) {
            CalbedexMeManager.instance = CalbedexMeManager(
              context.applicationContext, apiKey, accountId, apiEnv)
            // The repository and playback proxy are attached right after construction, so later
            // playback calls find a controller.
            val db = CalbedexMeManager.instance.database
            CalbedexMeManager.instance.templatesRepository = TemplatesRepository(db)
            CalbedexMeManager.instance.playbackController = ControlsCallbackProxy()
          }

          // This runs on every init that has an activity and credentials, including a reused
          // manager, so the listener is set again each time.
          CalbedexMeManager.instance.notificationController = eventListener
        }
      }
      result.success(null)

    } else if (call.method == "showNotification") {
      try {
        val args = call.arguments as Map<*, *>
        // title must be a String and duration a Double; any other type throws and is reported
        // through result.error.
        val title = args["title"] as String
        val message = args["message"] as String?
        val duration = args["duration"] as Double
        val manager = CalbedexMeManager.instance
          ?: throw UninitializedPropertyAccessException("lateinit property instance has not been initialized")
        manager.showNotification(title, message, duration)
        result.success(null)
      } catch (e: Exception) {
        // Every failure, whether a bad cast or an uninitialized manager, is returned as an error
        // whose code is the exception text.
        result.error(e.toString(), "", "") 
      }
    } else if (call.method == "disableInitialOnboarding") {
      try {
        CalbedexMeManager.instance
          ?: throw UninitializedPropertyAccessException("lateinit property instance has not been initialized")
        // Records the onboarding as already presented, but only after confirming that the manager
        // exists.
        PreferenceStore.putString("TUTORIAL_PRESENTED", "presented")
        result.success(null)
      } catch (e: Exception) {
        result.error(e.toString(), "", "") 
      }
    } else if (call.method == "resumePlayback") {
      try {
        val args = call.arguments as Map<*, *>
        // A mode of 1 passes 1, and any other integer, for example 0 or 3, passes 2.
        val mode = args["mode"] as Int
        val manager = CalbedexMeManager.instance
          ?: throw UninitializedPropertyAccessException("lateinit property instance has not been initialized")
        
        manager.playbackController.resume(if (mode == 1) 1 else 2)
        result.success(null)
      } catch (e: Exception) {
        result.error(e.toString(), "", "") 
      }
    } else if (call.method == "pausePlayback") {
      try {
        val args = call.arguments as Map<*, *>
        // This reads the controlsVisibility key rather than mode, with the same 1-or-2 mapping as
        // resumePlayback.
        val mode = args["controlsVisibility"] as Int
        val manager = CalbedexMeManager.instance
          ?: throw UninitializedPropertyAccessException("lateinit property instance has not been initialized")
        
        manager.playbackController.pause(if (mode == 1) 1 else 2)
        result.success(null)
      } catch (e: Exception) {
        result.error(e.toString(), "", "") 
      }
    } else if (call.method == "closePlayback") {
      try {
        val manager = CalbedexMeManager.instance
          ?: throw UninitializedPropertyAccessException("lateinit property instance has not been initialized")
        manager.playbackController.close()
        result.success(null)
      } catch (e: Exception) {
        result.error(e.toString(), "", "") 
      }
    } else if (call.method == "getPlatformVersion") {
      // Replies with the OS release string prefixed by "Android".
      result.success("Android ${Build.VERSION.RELEASE}")
    } else if (call.method == "getWidgetCachedHeight") {
      val ctx = activity
      val prefs = ctx?.getSharedPreferences("storifyme-settings", Context.MODE_PRIVATE)
      val args = call.arguments as Map<*, *>
      val widgetId = args["widgetId"]
      val layoutType = args["autoLayoutBehaviorType"]
      
      // Layout types 2 to 5 read the grid key and all others read the per-widget key. For example,
      // widgetId 7 with type 3 reads flutter_grid_widget_height_7, while type 1 reads
      // widget-7-height.
      val key = if (layoutType == 2 || layoutType == 3 || layoutType == 4 || layoutType == 5) {
        "flutter_grid_widget_height_$widgetId"
      } else {
        "widget-$widgetId-height"
      }
      // -1 stands for both a missing key and a missing activity. Only a positive height is
      // returned, as a Double; otherwise the reply is null.
      val height = prefs?.getInt(key, -1) ?: -1
      if (height > 0) {
        result.success(height.toDouble())
      } else {
        result.success(null)
      }
    } else if (call.method == "openStoryByHandle") {
      try {
        val args = call.arguments as Map<*, *>
        val handle = args["handle"] as String
        val ctx = activity
        if (ctx != null) {
          // Without an activity nothing is launched, but the call still reports success.
          PreviewStoryByHandleLauncher.INSTANCE.launch(ctx, handle)
        }
        result.success(null)
      } catch (e: Exception) {
        result.error(e.toString(), "", "")
      }
    } else {
      // Any method name not matched above tells Dart that the method is not implemented.
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    // Stops calls from reaching this handler once the engine detaches.
    channel.setMethodCallHandler(null)
  }
}
