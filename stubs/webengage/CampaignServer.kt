// Stand-in for the inline personalization campaign server: an HTTP server on loopback that answers
// POST {base}/users/{key}/{luid}/templates/APP_PERSONALIZATION-{variationId} with the campaign it was given for
// that variation (404 when it has none). Requests it received are kept for tests.
package webengage.server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

class CampaignServer {
    class Request(val path: String, val query: String?, val body: String)

    private val campaigns = ConcurrentHashMap<String, String>()
    val requests: MutableList<Request> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    /** Serves [campaignJson] for the variation [variationId]. */
    fun addCampaign(variationId: String, campaignJson: String) {
        campaigns[variationId] = campaignJson
    }

    fun start(): CampaignServer {
        server.createContext("/users/") { exchange ->
            val input = exchange.requestBody
            val body = (if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(input) else input)
                .bufferedReader().readText()
            val path = exchange.requestURI.path
            requests.add(Request(path, exchange.requestURI.query, body))
            val parts = path.split("/")
            val template = if (parts.size == 6 && parts[4] == "templates") parts[5] else ""
            val campaign = if (exchange.requestMethod == "POST" && template.startsWith("APP_PERSONALIZATION-"))
                campaigns[template.removePrefix("APP_PERSONALIZATION-")] else null
            val reply = (campaign ?: "{\"error\":\"not found\"}").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (campaign != null) 200 else 404, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }
}
