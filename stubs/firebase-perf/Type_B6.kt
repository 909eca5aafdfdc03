// Stand-in for Firebase's ConfigResolver (named B6.a_2 by the merged Firebase Performance factory in WidgetConfigDao_Impl).
package B6

/** Firebase's ConfigResolver, only passed on to the FirebasePerformance constructor. */
interface a_2
