package calbedex.sdk

import app.slider.PlaybackControls

/**
 * Each call reads CalbedexMeManager.instance, which throws until it is set, and does nothing while
 * sessionCallback is null.
 */
class ControlsCallbackProxy : PlaybackControls() {

    override fun pause(controlsVisibility: Int) {
        val manager = CalbedexMeManager.instance
        manager.sessionCallback?.pause(controlsVisibility)
    }

    override fun resume(displayMode: Int) {
        val manager = CalbedexMeManager.instance
        manager.sessionCallback?.resume(displayMode)
    }

    override fun close() {
        val manager = CalbedexMeManager.instance
        manager.sessionCallback?.close()
    }
}
