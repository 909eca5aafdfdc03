/*
 * Sends named bridge events and their JSON payloads either to a StoryBridge or to the host's
 * notification controller. Navigation, lifecycle, storage, ad and mute events map straight onto
 * bridge calls. Storage events read their arguments from a nested "data" object and do nothing
 * when it is absent. Analytics events, shopping events and story actions other than a share go
 * through emitToHost with kind codes 2, 4 and 1. Unknown or null event names fall through to the
 * empty else branch and are ignored.
 */
package app.slider

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import app.story.StoryChannelEvent
import app.story.StorifymePlugin
import calbedex.sdk.CalbedexMeManager

/**
 * Handles a single bridge event.
 */
internal class BridgeEventHandler(
  private val bridge: StoryBridge,
) {
  fun handle(event: String?, data: JSONObject) {
    when (event) {
      "OPEN_NEXT_STORY" -> bridge.goNext()
      "OPEN_PREV_STORY" -> bridge.goPrevious()
      "STORY_ACTION" -> handleStoryAction(data)
      "STORY_SEEN" -> bridge.onStorySeen(data)
      "STORY_CLOSED" -> bridge.onStoryClosed(data)
      "STORY_SLIDE_OPEN" -> bridge.onSlideProgress(data)
      "STORAGE_SET" -> {
        // optJSONObject yields null when "data" is not an object, so the store is skipped.
        val d = data.takeIf { it.has("data") }?.optJSONObject("data")
        if (d != null) {
          bridge.storeValue(d.optString("key"), d.optString("value"))
        }
      }
      "STORAGE_GET" -> {
        val d = data.takeIf { it.has("data") }?.optJSONObject("data")
        // optLong gives 0 when storyId is absent.
        if (d != null) bridge.sendStoredValue(d.optString("key"), d.optLong("storyId"))
      }
      "STORAGE_CLEAR" -> {
        val d = data.takeIf { it.has("data") }?.optJSONObject("data")
        if (d != null) bridge.removeStoredValue(d.optString("key"))
      }
      "STORY_LOADED" -> bridge.onStoryLoaded(data)
      "AD_LOADED" -> bridge.onAdLoaded(data)
      "AD_FAILED" -> bridge.onAdFailed(data)
      "STORY_MUTED" -> bridge.onStoryMuted(data)
      "STORY_UNMUTED" -> bridge.onStoryUnmuted(data)
      "PREVENT_SWIPE_ACTION" -> {
        val dataObj = data.takeIf { it.has("data") }?.optJSONObject("data")
        // Only a Boolean true locks the slider; false or a missing data object leaves it
        // unchanged.
        if (dataObj?.get("value") == true) bridge.lockSlider()
      }
      "STORY_ANALYTICS_EVENT" -> {
        // Returns without emitting when data or action is absent.
        val d = data.takeIf { it.has("data") }?.getJSONObject("data") ?: return
        val action = d.takeIf { it.has("action") }?.getString("action") ?: return
        if (action == "story_started") {
          val rawId = d.opt("story_id")
          // A story_id of "42" parses to 42L, while "abc" or a Double gives null and
          // onStoryStarted is skipped.
          val parsed = when (rawId) {
            is Int -> rawId.toLong()
            is Long -> rawId
            is String -> rawId.toLongOrNull()
            else -> null
          }
          if (parsed != null) bridge.onStoryStarted(parsed)
        }
        // Every analytics action, story_started included, is still forwarded with kind 2.
        emitToHost(2, action, d)
      }
      "SHOPPING_EVENT" -> {
        val d = data.takeIf { it.has("data") }?.getJSONObject("data") ?: return
        val type = d.takeIf { it.has("type") }?.getString("type") ?: return
        emitToHost(4, type, d)
      }
      else -> {
        // Unhandled event.
      }
    }
  }

  /**
   * Posts a `{ type, data }` payload to the host's notification controller on
   * the main thread; [kind] selects what the controller does with it.
   */
  private fun emitToHost(kind: Int, type: String, data: JSONObject) {
    val sdk = CalbedexMeManager.instance
    // Returns quietly when no notification controller is registered.
    val holder = sdk.notificationController ?: return
    try {
      val map = arrayOf(
        kotlin.Pair("type", type),
        kotlin.Pair("data", data.toString()),
      ).toMap()
      // If the plugin is not a StorifymePlugin, the cast throws and the catch below drops the
      // event.
      val controller = holder.plugin as StorifymePlugin
      // Posting to the main looper runs the controller on the UI thread, whatever thread calls
      // this.
      Handler(Looper.getMainLooper()).post(StoryChannelEvent(controller, map, kind))
    } catch (e: Exception) {
      // Errors on the host side are ignored.
    }
  }

  private fun handleStoryAction(data: JSONObject) {
    val inner = data.takeIf { it.has("data") }?.optJSONObject("data")
    if (inner != null && inner["type"] == "SHARE_STORY") {
      val payload = inner.takeIf { it.has("data") }?.optJSONObject("data")
      if (payload != null) {
        val url = payload["url"] as String
        // An id that is not an Int, such as a Long or a string, falls back to 0.
        val storyId = (payload.opt("id") as? Int)?.toLong() ?: 0L
        bridge.shareStory(storyId, url)
        // Returning here keeps a handled share from also being forwarded to the host.
        return
      }
    }
    // Any other story action is forwarded to the host.
    val d = data.takeIf { it.has("data") }?.getJSONObject("data") ?: return
    val type = d.takeIf { it.has("type") }?.getString("type") ?: return
    // Non-share actions, and a SHARE_STORY without a nested payload, go to the host with kind 1.
    emitToHost(1, type, d)
  }
}
