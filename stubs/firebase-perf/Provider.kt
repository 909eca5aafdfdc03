// Stand-in for javax.inject.Provider (named G8.a_2 by the merged Firebase Performance factory in WidgetConfigDao_Impl).
package G8

/** Provides an instance (javax.inject.Provider). */
interface a_2 {
    fun get(): Any?
}
