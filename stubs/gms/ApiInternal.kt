// Stand-in for a Google Play services internal callback (G_2.h), used by kind 1 of the merged
// fragment R.DispatchTask. Play services are not served here.
package com.google.android.gms.common.api.internal

fun interface G_2 {
    fun h(value: Int)
}
