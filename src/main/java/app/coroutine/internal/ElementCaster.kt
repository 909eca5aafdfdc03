package app.coroutine.internal

import kotlin.coroutines.CoroutineContext.Element as g_2
import app.coroutine.internal.B_2

class ElementCaster:Function1<g_2,B_2?>{
    /**
     * Returns null instead of throwing when the element is not a B_2.
     */
    override fun invoke(element:g_2):B_2? =
        element as? B_2

    companion object{
        @JvmField
        val instance = ElementCaster()
    }
}
