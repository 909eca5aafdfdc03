package calbedex.sdk

import app.slider.PlaybackControls

/**
 * Each call reads CalbedexMeManager.instance, which throws until it is set, and does nothing while
 * sessionCallback is null.
 */
class ControlsCallbackProxy : PlaybackControls() {

    override fun pause(type: Int) {
        val manager = CalbedexMeManager.instance
        manager.sessionCallback?.pause(type)
    }

    override fun resume(mode: Int) {
        val manager = CalbedexMeManager.instance
        manager.sessionCallback?.resume(mode)
    }

    override fun close() {
        val manager = CalbedexMeManager.instance
        manager.sessionCallback?.close()
    }
}
