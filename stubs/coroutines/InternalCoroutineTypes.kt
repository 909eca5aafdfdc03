// Stand-in for kotlinx.coroutines internals that the merged coroutine fragments in app.coroutine.internal
// name under obfuscated names (CancelHandler, ThreadContextElement, ExecutorCoroutineDispatcherImpl), and the
// CoroutineScope name app.storage.DataStoreDelegate uses.
// Plain types with just the members those fragments use.
package app.coroutine.internal

import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext

/** A cancellation handler of a continuation (kotlinx.coroutines' CancelHandler). */
abstract class k

/** A context element that carries thread state (kotlinx.coroutines' ThreadContextElement). */
interface B_2 : CoroutineContext.Element

/** A coroutine dispatcher running on an [Executor] (kotlinx.coroutines' ExecutorCoroutineDispatcherImpl). */
class a0_2(val executor: Executor)

/** The coroutine scope type, as the merged fragment app.storage.DataStoreDelegate names it. */
typealias CoroutineScope = kotlinx.coroutines.CoroutineScope
