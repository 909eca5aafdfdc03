// Stand-in for the Juspay HyperSDK types used by kind 5 of the merged fragment app.task.DispatchTask
// (JuspayServices, LogType, TrackerFallback). Juspay is not served here; the fallback keeps the logs it is given.
package `in`.juspay.hypersdk.core

class JuspayServices
