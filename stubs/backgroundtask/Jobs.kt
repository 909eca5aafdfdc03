// Stand-in for the AppMeasurementJobService holder, used by kind 10 of the merged runnable app.tasks.BackgroundTask.
package jobs

class ServiceHolder(val service: Any?)
