// Stand-in for dagger.Lazy, used only by the scheduler factory in the merged class app.share.ReferralStore.
package lazyproviders

fun interface LazyProvider {
    fun get(): Any?
}
