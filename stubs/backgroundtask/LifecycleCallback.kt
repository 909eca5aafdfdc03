// Stand-in for Play services' LifecycleCallback, used only by kind 14 of the merged runnable
// app.tasks.BackgroundTask.
package com.google.android.gms.common.api.internal

import android.os.Bundle

open class LifecycleCallback {
    open fun onCreate(savedInstanceState: Bundle?) {}
    open fun onStart() {}
    open fun onResume() {}
    open fun onStop() {}
    open fun onDestroy() {}
}
