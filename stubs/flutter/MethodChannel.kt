// Stand-in for the Flutter engine's method-channel layer (BinaryMessenger, MethodChannel, MethodCallHandler,
// MethodCall, MethodChannel.Result), named p8.* as the plugin files call them. The engine is not served here:
// a plain host that delivers method calls to the registered handler and passes the reply back, and hands the
// platform's invokeMethod calls to the Dart side's listener.
package p8

/** BinaryMessenger: routes calls between the Dart side (a test or the start example) and the channel handlers. */
class f_2 {
    private val handlers = HashMap<String, q_2>()

    /** The Dart side: receives every invokeMethod call of every channel, with the channel name. */
    var dartListener: ((channel: String, call: o_2, result: r?) -> Unit)? = null

    fun setHandler(channel: String, handler: q_2?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * A call from Dart: delivered to the channel's handler, or answered notImplemented when none is set. A handler
     * that throws is answered, as the engine does, with the error code "error", the exception's message, and its
     * stack trace (class and message first) as details.
     */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: r) {
        val handler = handlers[channel]
        if (handler == null) return result.notImplemented()
        try {
            handler.onMethodCall(o_2(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, e.stackTraceToString())
        }
    }

    /** A call to Dart: handed to the Dart side's listener, or answered notImplemented when none listens. */
    fun send(channel: String, call: o_2, result: r?) {
        val listener = dartListener
        if (listener == null) result?.notImplemented() else listener(channel, call, result)
    }
}

/** MethodChannel: [b] = setMethodCallHandler, [a] = invokeMethod. */
class s_2(private val messenger: f_2, private val name: String) {
    fun b(handler: q_2?) = messenger.setHandler(name, handler)

    fun a(method: String?, arguments: Any?, result: r?) = messenger.send(name, o_2(method, arguments), result)
}

/** MethodCallHandler. */
fun interface q_2 {
    fun onMethodCall(call: o_2, result: r)
}

/** MethodCall: [a] = method, [b] = arguments, a(key) = argument(key). */
class o_2(@JvmField val a: String?, @JvmField val b: Any?) {
    fun a(key: String): Any? = when (b) {
        null -> null
        is Map<*, *> -> b[key]
        is org.json.JSONObject -> b.opt(key)
        else -> throw ClassCastException()
    }
}

/** MethodChannel.Result. */
interface r {
    fun success(value: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
}
