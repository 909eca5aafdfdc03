// Stand-in for the WebEngage core SDK's Logger: writes to android.util.Log.
package com.webengage.sdk.android

import android.util.Log

object Logger {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
