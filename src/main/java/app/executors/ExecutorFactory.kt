/*
 * Builds coroutine dispatchers for a component container. Each factory instance holds an index,
 * and create looks up the Executor registered under the matching concurrency qualifier and wraps
 * it in ExecutorCoroutineDispatcherImpl. The companion's four shared instances cover each
 * qualifier once.
 */
package app.executors

import com.google.firebase.annotations.concurrent.Background
import com.google.firebase.annotations.concurrent.Blocking
import com.google.firebase.annotations.concurrent.Lightweight
import com.google.firebase.annotations.concurrent.UiThread
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.components.Qualified
import app.coroutine.internal.ExecutorCoroutineDispatcherImpl
import java.util.concurrent.Executor

/**
 * Each index picks one Executor key from the container; 0 to 2 are fixed, and 3 or any other index
 * falls to the UiThread key.
 */
class ExecutorFactory(val index: Int): ComponentFactory {

    companion object {
        val backgroundExecutor = ExecutorFactory(0)
        val lightExecutor = ExecutorFactory(1)
        val ioExecutor = ExecutorFactory(2)
        val defaultExecutor = ExecutorFactory(3)
    }

    /**
     * A new dispatcher is built on every call. The cast throws ClassCastException if the container
     * returns something other than an Executor for the qualified key.
     */
    override fun create(container: ComponentContainer): Any {
        return when (index) {
            0 -> ExecutorCoroutineDispatcherImpl(container.get(Qualified(Background::class.java, Executor::class.java)) as Executor)
            1 -> ExecutorCoroutineDispatcherImpl(container.get(Qualified(Lightweight::class.java, Executor::class.java)) as Executor)
            2 -> ExecutorCoroutineDispatcherImpl(container.get(Qualified(Blocking::class.java, Executor::class.java)) as Executor)
            else -> ExecutorCoroutineDispatcherImpl(container.get(Qualified(UiThread::class.java, Executor::class.java)) as Executor)
        }
    }
}
