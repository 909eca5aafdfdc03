// Stand-in for datatransport's persist-event lambda, run by kind 7 of the merged fragment app.task.DispatchTask
// inside the guard: it stores the event with the scheduler.
package app.work

import app.scheduling.EventScheduler
import app.transport.DestinationContext
import app.transport.EventPayload

class PersistEventTask(
    private val scheduler: EventScheduler,
    private val context: DestinationContext,
    private val event: EventPayload,
    private val kind: Int
) : Runnable {
    override fun run() {
        scheduler.persisted.add(context to event)
    }
}
