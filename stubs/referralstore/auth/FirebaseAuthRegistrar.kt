// Stand-in for FirebaseAuthRegistrar's component factory lambda, used only by the generic 6-argument constructor of
// the merged class app.share.ReferralStore: it returns the resolved dependencies it was given.
package com.google.firebase.auth

import components.ComponentContainer
import components.Qualified

object FirebaseAuthRegistrar {
    /**
     * FirebaseAuthRegistrar's real component factory builds a FirebaseAuth instance instead of
     * returning the executors.
     */
    @JvmStatic
    fun `_lambda$getComponents$0`(
        backgroundExecutor: Qualified?, blockingExecutor: Qualified?, lightweightExecutor: Qualified?,
        uiExecutor: Qualified?, scheduledExecutor: Qualified?, container: ComponentContainer?
    ): Any = listOf(backgroundExecutor, blockingExecutor, lightweightExecutor, uiExecutor, scheduledExecutor)
        .map { it?.let { q -> container?.get(q.type) } }
}
