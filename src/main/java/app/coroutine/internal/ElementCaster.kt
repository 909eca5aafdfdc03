package app.coroutine.internal

import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.ThreadContextElement

class ElementCaster:Function1<Element,ThreadContextElement<*>?>{
    /**
     * Returns null instead of throwing when the element is not a ThreadContextElement.
     */
    override fun invoke(element:Element):ThreadContextElement<*>? =
        element as? ThreadContextElement<*>

    companion object{
        @JvmField
        val instance = ElementCaster()
    }
}
