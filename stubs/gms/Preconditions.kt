// Stand-in for Play services' Preconditions.checkNotEmpty, used by the merged fragment app.task.DispatchTask.
package com.google.android.gms.common.internal

object Preconditions {
    @JvmStatic
    fun checkNotEmpty(value: String?, message: Any): String {
        if (value.isNullOrEmpty()) throw IllegalArgumentException(message.toString())
        return value
    }
}
