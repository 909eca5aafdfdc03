// Stand-in for the Dagger provider of Firebase Performance's RemoteConfigComponent (named Z7.o_2 by the merged factory in WidgetConfigDao_Impl).
package Z7

/** Provider of the RemoteConfigComponent dependency. */
interface o_2 : G8.a_2
