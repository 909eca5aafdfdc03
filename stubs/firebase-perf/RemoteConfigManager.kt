// Stand-in for Firebase Performance's RemoteConfigManager (the merged factory in WidgetConfigDao_Impl passes it on).
package com.google.firebase.perf.config

/** Firebase Performance's remote-config holder. */
interface RemoteConfigManager
