// Stand-in for the geolocator plugin's position/error callbacks (named N2.f_2 / N2.g_2 by WidgetConfigDao_Impl's merged
// handler): each answers the Flutter reply once.
package N2

import android.location.Location
import io.flutter.plugin.common.MethodChannel

/**
 * Gives only latitude, longitude, timestamp and accuracy; the geolocator plugin's position map
 * also carries altitude, heading and speed, among other fields.
 */
private fun Location.toMap() = hashMapOf<String, Any?>(
    "latitude" to latitude, "longitude" to longitude, "timestamp" to time, "accuracy" to accuracy.toDouble()
)

/** Current-position callback: answers [reply] once (see [responded]) and forgets the request. */
class f_2(
    private val handler: app.story.db.WidgetConfigDao_Impl,
    private val responded: BooleanArray,
    private val client: P2.f_2,
    private val requestId: String?,
    private val reply: MethodChannel.Result,
) {
    private fun finish(): Boolean {
        if (responded[0]) return false
        responded[0] = true
        (handler.widgetInsertion as P2.d_2).a.remove(client)
        (handler.configurationInsertion as HashMap<*, *>).remove(requestId)
        return true
    }

    fun onPosition(location: Location) {
        if (finish()) reply.success(location.toMap())
    }

    fun onError(code: Int) {
        if (finish()) reply.error(O0.t_2.b(code), O0.t_2.a(code), null)
    }
}

/** Result callback by [kind]: 0 permission code, 1 permission error, 2 last known position, 3 position error. */
class g_2(private val reply: MethodChannel.Result, private val kind: Int) {
    fun onResult(value: Any?) = when (kind) {
        0 -> reply.success((value as Int) - 1)
        2 -> reply.success((value as Location).toMap())
        else -> reply.error(O0.t_2.b(value as Int), O0.t_2.a(value), null)
    }
}
