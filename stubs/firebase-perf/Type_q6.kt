// Stand-in for Firebase's FirebaseInstallationsApi (named q6.d_2 by the merged Firebase Performance factory in WidgetConfigDao_Impl).
package q6

/** Firebase's FirebaseInstallationsApi, only passed on to the FirebasePerformance constructor. */
interface d_2
