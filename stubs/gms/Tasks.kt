// Stand-in for Google Play services' Task API (Task, Continuation, TaskCompletionSource, Tasks), used by the merged
// fragments app.sync.ProviderAdapter and app.task.DispatchTask. Play services are not served here; a task completes once.
package com.google.android.gms.tasks

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

open class Task<T> {
    private val done = CountDownLatch(1)
    /**
     * Reads null before completion or after failure; Play services' getResult throws
     * IllegalStateException or RuntimeExecutionException instead.
     */
    var result: T? = null
        private set
    var exception: Exception? = null
        private set

    val isSuccessful: Boolean
        get() = done.count == 0L && exception == null

    internal fun complete(value: T?, error: Exception?) {
        if (done.count == 0L) throw IllegalStateException("Task is already complete")
        result = value
        exception = error
        done.countDown()
        synchronized(listeners) { listeners.toList() }.forEach { (executor, listener) -> executor.execute { listener.onComplete(this as Task<Any?>) } }
    }

    private val listeners = ArrayList<Pair<Executor, OnCompleteListener<Any?>>>()

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<Any?>): Task<T> {
        val runNow = synchronized(listeners) { if (done.count == 0L) true else { listeners.add(executor to listener); false } }
        if (runNow) executor.execute { listener.onComplete(this as Task<Any?>) }
        return this
    }

    internal fun await(): T? {
        // No main-thread check here; Play services' Tasks.await throws IllegalStateException when
        // called on the main thread.
        done.await()
        exception?.let { throw ExecutionException(it) }
        return result
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface Continuation<T, R> {
    fun then(task: Task<T>): R
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(value: T?) = task.complete(value, null)

    fun setException(error: Exception) = task.complete(null, error)
}

object Tasks {
    @JvmStatic
    fun <T> forResult(value: T?): Task<T> = TaskCompletionSource<T>().also { it.setResult(value) }.task

    @JvmStatic
    fun <T> forException(error: Exception): Task<T> = TaskCompletionSource<T>().also { it.setException(error) }.task

    @JvmStatic
    fun <T> await(task: Task<T>): T? = task.await()
}
