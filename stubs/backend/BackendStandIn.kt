// Stand-in for the stories backend (widget pages, ad items, base template, story pages by handle,
// thumbnails) and for the telemetry "events" host: a loopback HTTP server answering from a data folder.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Data folder layout:
 *  widgets/<account>/<widgetId>.json   {"widget": {...}, "meta": {...}, "stories": [all stories]}; served at
 *                                      widgets/<account>/widget/custom/<widgetId>/mobile?page=N&size=S, one page
 *                                      of stories, meta.hasNext true while stories remain
 *  ads/<account>/<PROVIDER>.json       {"ads": [...]}; served at monetize/v1/<account>/items?provider=<PROVIDER>
 *  templates/<name>                    served at templates/<name> (the base template, meta.baseWidgetJsUrl)
 *  stories/<account>/<handle>.html     served at stories/<account>/<handle>
 *  images/<name>                       served at images/<name> (thumbnails)
 * A missing file answers 404. Every request is kept in [requests]; "/" answers the telemetry GETs.
 */
class BackendStandIn private constructor(private val dir: File, private val server: HttpServer) {

    val baseUrl: String = "http://127.0.0.1:${server.address.port}/"

    /** Path and query of every request received, in order. */
    val requests = CopyOnWriteArrayList<String>()

    fun stop() = server.stop(0)

    /** When not 0, every request is answered with this HTTP status and no body (a server failure). */
    @Volatile
    var failWith = 0

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val query = exchange.requestURI.rawQuery
        requests.add(if (query == null) path else "$path?$query")
        val params = exchange.requestURI.query.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val parts = path.split('/')
        if (failWith != 0) {
            exchange.sendResponseHeaders(failWith, -1)
            exchange.close()
            return
        }
        val body: ByteArray? = when {
            path.isEmpty() -> ByteArray(0)
            parts.size == 6 && parts[0] == "widgets" && parts[2] == "widget" && parts[5] == "mobile" ->
                file("widgets/${parts[1]}/${parts[4]}.json")?.let { page(JSONObject(it.readText()), params) }
            parts.size == 4 && parts[0] == "monetize" && parts[3] == "items" ->
                file("ads/${parts[2]}/${params["provider"]}.json")?.readBytes()
            parts.size == 3 && parts[0] == "stories" -> file("stories/${parts[1]}/${parts[2]}.html")?.readBytes()
            parts[0] == "templates" || parts[0] == "images" -> file(path)?.readBytes()
            else -> null
        }
        exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.takeIf { it.isNotEmpty() }?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun file(relative: String): File? =
        File(dir, relative).takeIf { it.isFile && it.canonicalPath.startsWith(dir.canonicalPath) }

    private fun page(data: JSONObject, params: Map<String, String>): ByteArray {
        val all = data.optJSONArray("stories") ?: JSONArray()
        val page = params["page"]?.toIntOrNull() ?: 1
        val size = params["size"]?.toIntOrNull() ?: 50
        val from = ((page - 1) * size).coerceAtMost(all.length())
        val to = (from + size).coerceAtMost(all.length())
        val stories = JSONArray()
        for (i in from until to) stories.put(all.get(i))
        val meta = JSONObject((data.optJSONObject("meta") ?: JSONObject()).toString()).put("hasNext", to < all.length())
        return JSONObject().put("widget", data.opt("widget")).put("meta", meta).put("stories", stories)
            .toString().toByteArray()
    }

    companion object {
        /** Serves [dir] on a free loopback port. */
        fun start(dir: File): BackendStandIn {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val standIn = BackendStandIn(dir, server)
            server.createContext("/") { standIn.handle(it) }
            server.start()
            return standIn
        }
    }
}
