// Stand-in for dagger.internal.Factory, implemented by the merged class app.share.ReferralStore (scheduler factory).
package di

interface Factory {
    fun get(): Any
}
