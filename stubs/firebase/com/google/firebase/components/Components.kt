// Stand-in for Firebase's component runtime (ComponentFactory, ComponentContainer, Qualified), named e_2 / s_2 / q_2
// by the merged fragment app.executors.ExecutorFactory. Firebase is not served here; plain types with the called members.
package P5

/** Creates a component from a container (Firebase ComponentFactory). */
interface e_2 {
    fun f(container: s_2): Any
}

/** Looks components up by qualified type (Firebase ComponentContainer). */
interface s_2 {
    fun d(qualified: q_2): Any?
}

/** A type qualified by an annotation (Firebase Qualified). */
data class q_2(val qualifier: Class<*>, val type: Class<*>)
