// Stand-in for Firebase Crashlytics' ReportQueue sender (Reporter) and queued report (ReportItem), used by kind 13
// of the merged runnable app.tasks.BackgroundTask.
package sending

import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.atomic.AtomicInteger
import reports.ReportItem

class ReporterState {
    val attempts = AtomicInteger(0)
}

class Reporter(val ratePerMinute: Double, val base: Double) {
    val state = ReporterState()
    val sent = ArrayList<ReportItem>()

    fun send(report: ReportItem, completion: TaskCompletionSource<*>) {
        sent.add(report)
        completion.setResult(null)
    }

    fun backoffExponent(): Double = state.attempts.get().toDouble()
}
