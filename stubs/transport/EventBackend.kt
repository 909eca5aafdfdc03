// Stand-in for datatransport's TransportBackend (decorate), used by kind 7 of the merged fragment app.task.DispatchTask.
package app.upload

import app.transport.EventPayload

fun interface EventBackend {
    fun decorate(event: EventPayload): EventPayload
}
