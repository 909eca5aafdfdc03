// Stand-in for viewpager2's internal FragmentStateAdapter lifecycle enforcer (its updateFragmentMaxLifecycle),
// which PageChangeDispatcher's library part (kind 0) calls; the library keeps that class private.
package app.pager

interface PageSyncHandler {
    fun sync(dataSetChanged: Boolean)
}
