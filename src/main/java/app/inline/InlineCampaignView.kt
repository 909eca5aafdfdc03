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
  val weakReferenceActivity: WeakReference<Activity>,
  mParent: ViewGroup,
  val campaignData: PropertyConfig,
  val campaignScope: CoroutineScope
) : RenderEngine(
  campaignName, weakReferenceActivity, campaignScope, mParent
) {
  var currentView: CampaignViewRenderer? = null

  /**
   * Only the two listed type values render a campaign. A null, empty or other type skips
   * rendering, and super.check() runs in every case.
   */
  override suspend fun check() {
    campaignData.type?.let {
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
    // An empty children list throws here. A missing "animationType" key yields "default".
    val firstChild = campaignData.children[0]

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
    val activity = weakReferenceActivity.get()
    // A cleared or finishing activity renders nothing and leaves currentView as it was.
    if (activity != null && !activity.isFinishing) {
      val mContext = weakReferenceActivity.get()!!.applicationContext
      currentView = CampaignViewRenderer(
        campaignName = campaignName,
        campaignScope = campaignScope,
        mContext = mContext,
        mParent = parent,
        campaignData = campaignData,
        this
      )
      currentView?.render()
    }

  }
}
