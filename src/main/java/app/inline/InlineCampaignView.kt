/*
 * Renders one inline campaign into a container by building a CampaignViewRenderer for its config,
 * as a RenderEngine subclass. check renders first when config.type is one of two recognised
 * values, and then always defers to the base check. The renderer is kept in currentView so getView
 * can expose its view and release can drop it.
 */
package app.inline

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import model.PropertyConfig
import render.CampaignViewRenderer
import java.lang.ref.WeakReference

internal class InlineCampaignView(
  val campaignName: String,
  activityRef: WeakReference<Activity>,
  container: ViewGroup,
  val config: PropertyConfig,
  val campaignScope: CoroutineScope
) : RenderEngine(
  campaignName, activityRef, campaignScope, container
) {
  var currentView: CampaignViewRenderer? = null

  override suspend fun check() {
    config.type?.let {
      if (it.isNotEmpty()) {
        when (it) {
          "2341ifb0" -> {
            launchCampaign()
          }

          "1af576a4" -> {
            launchCampaign()
          }
        }
      }
    }
    super.check()
  }

  override fun getAnimationType(): String {
    // Throws if the config has no children; a first child without animationType gives "default".
    val firstChild = config.children[0]

    val hashMap = firstChild.properties
    val animationType = if (hashMap["animationType"] != null) {
      firstChild.properties["animationType"]
    } else {
      "default"
    }
    return animationType.toString()
  }

  override fun release() {
    currentView = null
  }

  override fun getView(): View? {
    return currentView?.getView()
  }

  suspend fun launchCampaign() {
    val activity = activityRef.get()
    // Rendering is skipped when the activity is gone or finishing, and currentView then keeps its
    // previous value.
    if (activity != null && !activity.isFinishing) {
      val context = activityRef.get()!!.applicationContext
      currentView = CampaignViewRenderer(
        campaignName = campaignName,
        campaignScope = campaignScope,
        context = context,
        parent = container,
        config = config,
        this
      )
      currentView?.render()
    }

  }
}
