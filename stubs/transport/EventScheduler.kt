// Stand-in for datatransport's DefaultScheduler (its backend registry, guard and logger), used by kind 7 of the merged
// fragment app.task.DispatchTask; the events it persists are kept in [persisted].
package app.scheduling

import app.persistence.LocalEventStore
import java.util.logging.Logger

class EventScheduler(@JvmField val backendRegistry: Map<String, Any>, @JvmField val guard: LocalEventStore) {
    val persisted = ArrayList<Any>()

    companion object {
        @JvmField
        val LOGGER: Logger = Logger.getLogger("DefaultScheduler")
    }
}
