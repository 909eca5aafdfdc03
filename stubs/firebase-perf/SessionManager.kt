// Stand-in for Firebase Performance's SessionManager (the merged factory in WidgetConfigDao_Impl passes it on).
package com.google.firebase.perf.session

/** Firebase Performance's session holder. */
interface SessionManager
