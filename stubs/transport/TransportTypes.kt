// Stand-in for Google datatransport's scheduling types (TransportContext, EventInternal),
// named app.transport.* by kind 7 of the merged fragment app.task.DispatchTask.
package app.transport

class DestinationContext(val backendName: String)

class EventPayload(val name: String, val payload: ByteArray)
