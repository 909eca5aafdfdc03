// Stand-in for the Dagger provider of Firebase Performance's SessionManager (named D6.b_2 by the merged factory in WidgetConfigDao_Impl).
package D6

/** Provider of the SessionManager dependency. */
interface b_2 : G8.a_2
