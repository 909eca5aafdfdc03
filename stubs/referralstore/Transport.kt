// Stand-in for Google datatransport's TransportImpl collaborators (transport context, encoding, transformer, event,
// runtime clocks, encoded payload and event builder), used only by kind 9 of the merged class app.share.ReferralStore.
package transportruntime

import scheduling.DefaultScheduler
import transport.Encoding

class TransportContext(val backendName: String, val priority: Int) {
    fun withPriority(newPriority: Int) = TransportContext(backendName, newPriority)
}

fun interface Clock {
    fun getTime(): Long
}

class TransportRuntime(val eventClock: Clock, val uptimeClock: Clock, val scheduler: DefaultScheduler)

class EncodedPayload(val encoding: Encoding?, val bytes: ByteArray)

class EventRecord(
    val transportName: String?, val encodedPayload: EncodedPayload?, val eventMillis: Long, val uptimeMillis: Long,
    val code: Int?, val productId: Int?, val metadata: Map<String, String>
)

class EventBuilder {
    var metadata: HashMap<String, String> = HashMap()
    var eventMillis = 0L
    var uptimeMillis = 0L
    var transportName: String? = null
    var encodedPayload: EncodedPayload? = null
    var code: Int? = null
    var productId: Int? = null

    /**
     * There is no required-field check here, whereas datatransport's EventInternal builder throws
     * IllegalStateException when transportName, encodedPayload or the times are unset.
     */
    fun build() = EventRecord(transportName, encodedPayload, eventMillis, uptimeMillis, code, productId, metadata)
}
