// Stand-in for Material Components' MaterialCalendar (obfuscated k, its month list h and d0 =
// smoothScrollToPosition), used by kind 2 of the merged fragment R.DispatchTask. Material is not served here.
package com.google.android.material.datepicker

import androidx.recyclerview.widget.RecyclerView

class k(@JvmField val h: MonthList)

class MonthList(private val recycler: RecyclerView) {
    fun d0(position: Int) = recycler.smoothScrollToPosition(position)
}
