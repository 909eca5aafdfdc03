package android.support.v4.media.session

/**
 * Playback controller of a shown story: pause, resume and close requested by the host app.
 * The manager's controller forwards to the callback the open viewer registers.
 */
abstract class b_2 {
    abstract fun pause(controlsVisibility: Int)

    abstract fun resume(displayMode: Int)

    abstract fun close()
}
