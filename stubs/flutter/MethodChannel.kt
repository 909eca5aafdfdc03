// Stand-in for the Flutter engine's method-channel layer (BinaryMessenger, MethodChannel, MethodCallHandler,
// MethodCall, MethodChannel.Result). The engine is not served here: a plain host that delivers method calls to the
// registered handler and passes the reply back, and hands the platform's invokeMethod calls to the Dart side's
// listener.
package io.flutter.plugin.common

/** BinaryMessenger: routes calls between the Dart side (a test or the start example) and the channel handlers. */
class BinaryMessenger {
    /**
     * Flutter's BinaryMessenger is an interface that passes encoded ByteBuffer messages with reply
     * callbacks; this stub instead keeps MethodCallHandlers by channel name and hands MethodCall
     * objects and Result callbacks across directly, so no codec ever encodes or decodes the
     * arguments.
     */
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side: receives every invokeMethod call of every channel, with the channel name. */
    var dartListener: ((channel: String, call: MethodCall, result: MethodChannel.Result?) -> Unit)? = null

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * A call from Dart: delivered to the channel's handler, or answered notImplemented when none is set. A handler
     * that throws is answered, as the engine does, with the error code "error", the exception's message, and its
     * stack trace (class and message first) as details.
     */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, e.stackTraceToString())
        }
    }

    /** A call to Dart: handed to the Dart side's listener, or answered notImplemented when none listens. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        val listener = dartListener
        if (listener == null) result?.notImplemented() else listener(channel, call, result)
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String?, arguments: Any?, callback: Result?) =
        messenger.send(name, MethodCall(method, arguments), callback)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(value: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}

class MethodCall(@JvmField val method: String?, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        is org.json.JSONObject -> arguments.opt(key) as T?
        else -> throw ClassCastException()
    }
}
