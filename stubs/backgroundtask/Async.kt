// Stand-in for androidx.core's RequestExecutor pieces (a callable and the future it completes), used by kind 1 of the
// merged runnable app.tasks.BackgroundTask.
package async

fun interface CallableTask {
    fun call(): Any?
}

fun interface FutureTask {
    fun accept(result: Any?)
}
