// Stand-in for javax.inject.Provider as the transport-runtime scheduler factory (generic 6-argument constructor of
// the merged class app.share.ReferralStore) uses it.
package providers

fun interface Provider {
    fun get(): Any?
}
