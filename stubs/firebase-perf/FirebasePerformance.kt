// Stand-in for com.google.firebase.perf.FirebasePerformance (named z6.b_2 by the merged factory in WidgetConfigDao_Impl):
// the component the factory builds from its seven dependencies.
package z6

import com.google.firebase.perf.config.RemoteConfigManager
import com.google.firebase.perf.session.SessionManager

/** FirebasePerformance: holds the dependencies it was built from. */
class b_2(
    val firebaseApp: F5.h_2,
    val remoteConfigComponentProvider: p6.b_2,
    val firebaseInstallations: q6.d_2,
    val transportFactoryProvider: p6.b_2,
    val remoteConfigManager: RemoteConfigManager,
    val configResolver: B6.a_2,
    val sessionManager: SessionManager,
)
