// Stand-in for datatransport's TransportScheduleCallback, used by kind 7 of the merged fragment app.task.DispatchTask.
package app.callback

fun interface ScheduleCallback {
    fun onSchedule(error: Exception?)
}
