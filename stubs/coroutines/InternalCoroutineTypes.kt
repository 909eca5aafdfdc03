// Stand-in for the kotlinx.coroutines internals CancelHandler and ExecutorCoroutineDispatcherImpl, which the merged
// coroutine fragments in app.coroutine.internal and app.executors use; the real ones are internal to the library.
// Plain types with just the members those fragments use.
package app.coroutine.internal

import java.util.concurrent.Executor

/** A cancellation handler of a continuation (kotlinx.coroutines' CancelHandler). */
abstract class CancelHandler

/** A coroutine dispatcher running on an [Executor] (kotlinx.coroutines' ExecutorCoroutineDispatcherImpl). */
class ExecutorCoroutineDispatcherImpl(val executor: Executor)
