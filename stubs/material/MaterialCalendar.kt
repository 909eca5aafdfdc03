// Stand-in for Material Components' MaterialCalendar (its month list recyclerView), used by kind 2
// of the merged fragment R.DispatchTask. Material is not served here.
package com.google.android.material.datepicker

import androidx.recyclerview.widget.RecyclerView

class MaterialCalendar(@JvmField val recyclerView: RecyclerView)
