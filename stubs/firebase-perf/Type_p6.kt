// Stand-in for Firebase's Provider<RemoteConfigComponent>/Provider<TransportFactory> (named p6.b_2 by the merged Firebase Performance factory in WidgetConfigDao_Impl).
package p6

/** Firebase's Provider<RemoteConfigComponent>/Provider<TransportFactory>, only passed on to the FirebasePerformance constructor. */
interface b_2
