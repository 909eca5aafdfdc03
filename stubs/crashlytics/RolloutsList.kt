// Stand-in for Crashlytics' rollout-assignment list (named R.g_2 by the merged user-metadata constructor of WidgetConfigDao_Impl).
package R

/** Rollout assignments, at most [maxEntries]. */
class g_2(val maxEntries: Int)
