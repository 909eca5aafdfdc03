// Stand-in for the Dagger provider of Firebase Performance's FirebaseInstallationsApi (named A5.L_2 by the merged factory in WidgetConfigDao_Impl).
package A5

/** Provider of the FirebaseInstallationsApi dependency. */
interface L_2 : G8.a_2
