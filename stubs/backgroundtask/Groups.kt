// Stand-in for an unknown library's versioned group and its listener holder, used by kind 15 of the merged runnable
// app.tasks.BackgroundTask.
package groups

class VersionedGroup(val version: Int)
