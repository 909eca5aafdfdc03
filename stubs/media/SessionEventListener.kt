// Stand-in for the second ExoPlayer copy's event listener and period id, used by kind 4 of the merged fragment
// app.task.DispatchTask.
package app.events

import app.media.MediaEventData

class SessionEventInfo(val periodUid: Any?)

fun interface SessionEventListener {
    fun onSessionEvent(windowIndex: Int, info: SessionEventInfo, data: MediaEventData)
}
