package app.coroutine.internal

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element

/**
 * kind picks the fold: 1 keeps the Boolean accumulator, any other value adds the element to the
 * accumulated context.
 */
class ContextReducer(val kind:Int):Function2<Any,Any,Any>{
    override fun invoke(acc:Any,element:Any):Any =
        when(kind){
            // accumulated context + element
            0 -> (acc as CoroutineContext).plus(element as Element)

            // keeps the accumulated flag; the element only has to be a context element
            1 -> (acc as Boolean).also { element as Element }

            else -> (acc as CoroutineContext).plus(element as Element)
        }

    /**
     * Shared instances, so callers can reuse them instead of allocating new reducers.
     */
    companion object{
        @JvmField
        val combineContexts = ContextReducer(0)
        @JvmField
        val combineBooleans = ContextReducer(1)
    }
}
