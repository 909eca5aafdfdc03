// Stand-in for a queued Crashlytics report, used by kind 13 of the merged runnable app.tasks.BackgroundTask.
package reports

class ReportItem(val sessionId: String)
