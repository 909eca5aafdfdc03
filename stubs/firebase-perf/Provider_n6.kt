// Stand-in for the Dagger provider of Firebase Performance's ConfigResolver (named n6.d_2 by the merged factory in WidgetConfigDao_Impl).
package n6

/** Provider of the ConfigResolver dependency. */
interface d_2 : G8.a_2
