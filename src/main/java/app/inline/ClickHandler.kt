/*
 * Handles clicks for two kinds of source, picked by kind: 0 means an inline campaign element, and
 * any other value shows a details dialog for a validator row item. For a campaign element it finds
 * the campaign stored under the element's target view id and records an app_personalization_click
 * event. It then hands the click to the registered campaign callbacks, and opens the deeplink
 * itself only when there are none. The deeplink comes wrapped in the Ref.ObjectRef that
 * ViewElement.applyStyles builds.
 */
package app.inline

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.webengage.sdk.android.Logger
import com.webengage.sdk.android.WebEngage
import dialog.OkClickListener
import io.branch.referral.validators.IntegrationValidatorDialogRowItem
import kotlin.jvm.internal.Ref
import util.RangeUtils

/**
 * kind picks the branch in onClick, and source and argument are cast to that branch's types, so a
 * mismatched pair throws ClassCastException when the view is clicked.
 */
internal class ClickHandler(val kind: Int, val source: Any, val argument: Any) : View.OnClickListener {
  override fun onClick(view: View) {
    when (kind) {
      0 -> {
        // ViewElement.applyStyles(…).onClick
        val element = source as ViewElement
        val deeplink = (argument as Ref.ObjectRef<*>).element as String
        // A missing or null "cta" property becomes an empty action id rather than failing.
        val actionId = element.data.properties["cta"] as String? ?: ""
        // ViewElement installs this handler only when targetViewId is set, which is why the
        // non-null assertion holds on that path.
        val key = element.targetViewId!!

        // Campaigns are registered per target view id in CallbackDispatcher.dataByView; a click
        // for an unregistered id is only logged by the else branch.
        if (CallbackDispatcher.dataByView.containsKey(key)) {
          val campaign = CallbackDispatcher.dataByView[key]
          if (campaign == null) return
          val propertyId = campaign.propertyId
          val id = campaign.variationId
          // data is asserted non-null, so a campaign stored without variation data throws here,
          // after the lookup but before any event is tracked.
          val variationData = campaign.data!!
          val experimentId = variationData.experimentId

          val extras = variationData.config.extras

          WebEngage.get().analytics().trackSystem(
            "app_personalization_click", mapOf(
              "p_id" to propertyId,
              "id" to id,
              "experiment_id" to experimentId,
              "actionId" to actionId
            ), extras
          )

          // handled turns true as soon as any holder exists, even one with a null listener, so the
          // built-in deeplink launch is skipped whenever the callback list is non-empty.
          var handled = false

          if (CallbackDispatcher.campaignCallbacks.isNotEmpty()) {
            for (holder in CallbackDispatcher.campaignCallbacks) {
              val message =
                "onCampaignClicked for actionID = $actionId deeplink = ${deeplink} data = ${variationData.toMap()}"
              if (RangeUtils.logLevel >= 2) {
                Log.v("WEPluginCallbackHandler", message)
              }
              handled = true
              holder.listener?.onEvent(
                "onCampaignClicked",
                hashMapOf(
                  "actionId" to actionId, "deeplink" to deeplink, "data" to variationData.toMap()
                )
              )
            }
          }

          if (!handled) {
            try {
              // If the activity reference has been cleared, context is null and nothing is
              // launched.
              val context = campaign.activityRef.get()?.applicationContext
              val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
              // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an
              // application context rather than an activity.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              context?.let { ctx ->
                val list = ctx.packageManager.queryIntentActivities(
                  intent, PackageManager.MATCH_DEFAULT_ONLY
                )
                // The activity is started only when at least one activity resolves the intent, so
                // an unresolvable deeplink is silently dropped.
                if (list.isNotEmpty()) {
                  val iter = list.iterator()
                  // Only the first match is inspected: if it belongs to this app, the intent is
                  // pinned to this package so the app opens it itself; otherwise the system picks
                  // the handler.
                  if (iter.hasNext()) {
                    val resolveInfo = iter.next()
                    if (resolveInfo.activityInfo != null) {
                      if (ctx.packageName == resolveInfo.activityInfo.packageName) {
                        intent.setPackage(ctx.packageName)
                      }
                    }
                  }
                  ctx.startActivity(intent)
                }
              }
            } catch (ex: Exception) {
              // Errors from parsing or launching are printed and logged, not rethrown, so a bad
              // deeplink does not end the click with an exception.
              ex.printStackTrace()
              Logger.d(
                "WebEngage-Inline", "Error occurred while handleActionURL for deeplink: $deeplink ${Unit}"
              )
            }
          }
        } else Log.d("WECallbackDispatcher", "Error ")
      }

      else -> {
        // shows the item's details with its link in a dialog
        val item = source as IntegrationValidatorDialogRowItem
        val context = argument as Context
        val builder = AlertDialog.Builder(context)
        builder.setMessage(item.detailedMessage + "\n")
        val textView = TextView(context)
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.gravity = Gravity.CENTER_HORIZONTAL
        // moreInfoLink is used as both the href and the visible text, and LinkMovementMethod makes
        // the anchor tappable.
        textView.text = Html.fromHtml("<a href=\"" + item.moreInfoLink + "\">" + item.moreInfoLink + "</a>")
        builder.setView(textView)
        // Back presses and outside touches do not close the dialog, so it is closed through the OK
        // button.
        builder.setCancelable(false)
        builder.setPositiveButton("OK", OkClickListener())
        builder.create().show()
      }
    }
  }
}
