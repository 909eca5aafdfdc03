// Stand-in for the Dagger provider of Firebase Performance's RemoteConfigManager (named p5.e_2 by the merged factory in WidgetConfigDao_Impl).
package p5

/** Provider of the RemoteConfigManager dependency. */
interface e_2 : G8.a_2
