// Stand-in for Play services' deferred lifecycle state (LifecycleFragment's recorded state and saved bundle),
// replayed by kind 14 of the merged runnable app.tasks.BackgroundTask.
package lifecycle

import android.os.Bundle

class DeferredLifecycle(var state: Int, val savedState: Bundle?)
