// Stand-in for viewpager2's internal FragmentStateAdapter.FragmentMaxLifecycleEnforcer (its updateFragmentMaxLifecycle),
// which PageChangeDispatcher's library part (kind 0) calls; the library keeps that class private.
package androidx.viewpager2.adapter

interface FragmentMaxLifecycleEnforcer {
    fun updateFragmentMaxLifecycle(dataSetChanged: Boolean)
}
