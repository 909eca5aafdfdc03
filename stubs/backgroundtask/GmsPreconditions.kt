// Stand-in for Play services' Preconditions.checkNotEmpty (named I_2.i here), used by kind 2 of the merged runnable
// app.tasks.BackgroundTask.
package com.google.android.gms.common.internal

object I_2 {
    fun i(value: String?): String {
        require(!value.isNullOrEmpty()) { "Given String is empty or null" }
        return value
    }
}
