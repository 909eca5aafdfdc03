// Stand-in for Firebase's FirebaseApp (named F5.h_2 by the merged Firebase Performance factory in WidgetConfigDao_Impl).
package F5

/** Firebase's FirebaseApp, only passed on to the FirebasePerformance constructor. */
interface h_2
