// Stand-in for the unknown library's item processing (its owner with a context, its callback executor, result task and
// completion listener) used by kind 0 of the merged fragment app.task.DispatchTask.
package app.task

import java.util.concurrent.Executor

fun interface CompletionListener {
    fun onComplete(success: Boolean)
}

class ResultTask(private val success: Boolean, private val listener: CompletionListener) : Runnable {
    override fun run() = listener.onComplete(success)
}

class ResultCallback(private val executor: Executor) : Executor by executor
