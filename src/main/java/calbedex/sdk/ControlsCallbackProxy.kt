package calbedex.sdk

import android.support.v4.media.session.b_2

/**
 * Each call reads CalbedexMeManager.instance, which throws until it is set, and does nothing while
 * sessionCallback is null.
 */
class ControlsCallbackProxy : b_2() {

    override fun N(type: Int) {
        val manager = CalbedexMeManager.instance
        manager.sessionCallback?.N(type)
    }

    override fun Q(mode: Int) {
        val manager = CalbedexMeManager.instance
        manager.sessionCallback?.Q(mode)
    }

    override fun e() {
        val manager = CalbedexMeManager.instance
        manager.sessionCallback?.e()
    }
}
