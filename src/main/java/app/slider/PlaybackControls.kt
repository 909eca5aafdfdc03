/*
 * Only the abstract contract; an implementation decides what the Int arguments mean, since nothing
 * here reads them.
 */
package app.slider

/**
 * Playback controller of a shown story: pause, resume and close requested by the host app.
 * The manager's controller forwards to the callback the open viewer registers.
 */
abstract class PlaybackControls {
    abstract fun pause(controlsVisibility: Int)

    abstract fun resume(displayMode: Int)

    abstract fun close()
}
