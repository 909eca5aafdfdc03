// Stand-in for datatransport's SynchronizationGuard (runCriticalSection), used by kind 7 of the merged fragment
// app.task.DispatchTask: it runs the section while holding its lock.
package app.persistence

class LocalEventStore {
    private val lock = Any()

    fun runCriticalSection(section: Runnable) = synchronized(lock) { section.run() }
}
