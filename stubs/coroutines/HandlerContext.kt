// Stand-in for kotlinx-coroutines-android's internal HandlerContext (a dispatcher over a main-thread Handler),
// used by the merged fragment app.mainthread.MainHandlers. A plain holder of its two arguments.
package app.mainthread

import android.os.Handler

class HandlerContext(val handler: Handler, val invokeImmediately: Boolean)
