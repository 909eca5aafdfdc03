// Stand-in for javax.inject.Provider, dagger.Lazy and dagger.internal.Factory as the transport-runtime scheduler
// factory (generic 6-argument constructor of the merged class app.share.ReferralStore) uses them.
package providers

fun interface Provider {
    fun get(): Any?
}
