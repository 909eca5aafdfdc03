// Stand-in for Firebase components (ComponentContainer, ComponentFactory, Qualified), used only by the generic
// 6-argument constructor of the merged class app.share.ReferralStore.
package components

interface ComponentContainer {
    fun get(type: Class<*>): Any?
}

interface ComponentFactory {
    fun create(container: ComponentContainer?): Any
}

class Qualified(val qualifier: Class<*>, val type: Class<*>)
