// Stand-in for webview_flutter_android's generated Pigeon API types (the WebViewClient proxy, its registrar and reply
// handlers), named app.webview.* by the merged fragment app.task.DispatchTask (kinds 1 and 2).
package app.webview

class Registrar(@JvmField val primary: Any?, @JvmField val codec: Any?)

class ProxyApi(@JvmField val registrar: Registrar)

class WebViewClientProxy(@JvmField val api: ProxyApi)

/** Receives the Dart side's reply. */
class ResultHandler(val kind: Int) {
    var reply: Any? = null
}

class ReplyCallback(private val handler: ResultHandler, val kind: Int) : (Any?) -> Unit {
    override fun invoke(reply: Any?) {
        handler.reply = reply
    }
}

class ReplyListener(private val handler: ResultHandler, val kind: Int) : (Any?) -> Unit {
    override fun invoke(reply: Any?) {
        handler.reply = reply
    }
}
