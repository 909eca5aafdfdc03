// Stand-in for ExoPlayer's media source event dispatch types (dispatcher, listener, period id, load data), named
// app.media.* by the merged fragment app.task.DispatchTask (kind 3).
package app.media

class MediaPeriodKey(val periodUid: Any?)

class MediaEventData(val dataType: Int)

class MediaEventDispatcher(@JvmField val windowIndex: Int)

fun interface MediaEventListener {
    fun onMediaEvent(windowIndex: Int, mediaPeriodId: MediaPeriodKey, data: MediaEventData)
}
