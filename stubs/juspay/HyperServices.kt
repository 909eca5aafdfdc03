// Stand-in for the Juspay HyperServices entry used by kind 8 of the merged fragment app.task.DispatchTask:
// it keeps the activity, container and payload it was started with.
package `in`.juspay.services

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject

class HyperServices {
    var started: Triple<FragmentActivity, ViewGroup, JSONObject>? = null

    companion object {
        @JvmStatic
        fun e(services: HyperServices, activity: FragmentActivity, container: ViewGroup, payload: JSONObject) {
            services.started = Triple(activity, container, payload)
        }
    }
}
