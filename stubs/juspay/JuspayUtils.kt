// Stand-in for the Juspay HyperSDK logging types used by kind 5 of the merged fragment app.task.DispatchTask.
package `in`.juspay.hypersdk.utils

import `in`.juspay.hypersdk.core.JuspayServices
import org.json.JSONObject

enum class LogType { INFO, ERROR }

class TrackerFallback {
    val logged = ArrayList<Pair<LogType, JSONObject>>()

    companion object {
        @JvmStatic
        fun a(fallback: TrackerFallback, services: JuspayServices, log: JSONObject, type: LogType) {
            fallback.logged.add(type to log)
        }
    }
}
