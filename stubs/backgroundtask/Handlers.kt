// Stand-in for androidx.core's RequestExecutor reply runnable (kind 10 delivers the result to the future), used by
// kind 1 of the merged runnable app.tasks.BackgroundTask.
package handlers

import async.FutureTask

class HandlerTask(val kind: Int, private val future: FutureTask, private val result: Any?) : Runnable {
    override fun run() = future.accept(result)
}
