// Stand-in for kotlinx-coroutines-android's internal HandlerContext (a dispatcher over a main-thread Handler),
// named d_2 by the merged fragment app.mainthread.MainHandlers. A plain holder of its two arguments.
package app.mainthread

import android.os.Handler

class d_2(val handler: Handler, val invokeImmediately: Boolean)
