// Stand-in for the Dagger provider of Firebase Performance's FirebaseApp (named v4.i_2 by the merged factory in WidgetConfigDao_Impl).
package v4

/** Provider of the FirebaseApp dependency. */
interface i_2 : G8.a_2
