/*
 * Performs blocking GET requests and returns the response body as text. baseUrl and timeoutMs
 * should be set before the first call.
 */
package http

import app.params.QueryParams
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * GET client of the stories backend: [baseUrl] plus the path, with the widget's query parameters
 * appended. Returns the body; a non-2xx status throws.
 */
class HttpSettings(val kind: Int) {
    var baseUrl: String = ""
    var timeoutMs: Int = 0

    fun get(path: String, params: QueryParams?): String {
        val query = params?.toQueryString().orEmpty()
        // Absolute http and https paths ignore baseUrl.
        val target = if (path.startsWith("http://") || path.startsWith("https://")) path else baseUrl + path
        // Uses "&" when the target already has a query; for example, "/a?x=1" plus "y=2" gives
        // "/a?x=1&y=2".
        val url = if (query.isEmpty()) target else target + (if (target.contains('?')) "&" else "?") + query
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            // The default of 0 means no timeout for HttpURLConnection, so a stalled server blocks
            // the call indefinitely.
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $url")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
