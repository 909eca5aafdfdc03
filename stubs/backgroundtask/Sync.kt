// Stand-in for an unknown library's locked counter and its pending entries, used by the else kind of the merged
// runnable app.tasks.BackgroundTask.
package sync

class PendingEntry(val key: Any?)

class LockedCounter {
    val processed = ArrayList<PendingEntry>()

    companion object {
        val lock = Any()

        fun process(counter: LockedCounter, entry: PendingEntry) {
            counter.processed.add(entry)
        }
    }
}
