// Stand-in for Firebase's component runtime (ComponentFactory, ComponentContainer, Qualified), used by the merged
// fragment app.executors.ExecutorFactory. Firebase is not served here; plain types with the called members.
package com.google.firebase.components

/** Creates a component from a container. */
interface ComponentFactory {
    fun create(container: ComponentContainer): Any
}

/** Looks components up by qualified type. */
interface ComponentContainer {
    fun get(qualified: Qualified): Any?
}

/** A type qualified by an annotation. */
data class Qualified(val qualifier: Class<*>, val type: Class<*>)
