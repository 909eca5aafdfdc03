// Stand-in for the Juspay HyperSDK's JuspayServices, used by kind 5 of the merged fragment app.task.DispatchTask
// (LogType and TrackerFallback are in JuspayUtils.kt). Juspay is not served here.
package `in`.juspay.hypersdk.core

class JuspayServices
