// Stand-in for the WebEngage core SDK's HTTP layer (RequestMethod, RequestObject, WENetworkUtil): a real
// HttpURLConnection call; a "Content-Encoding: gzip" header gzips the body.
package com.webengage.sdk.android.utils.http

import android.content.Context
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream

enum class RequestMethod { GET, POST }

class RequestObject private constructor(
    val url: String,
    val method: RequestMethod,
    val params: String?,
    val headers: Map<String?, String?>
) {
    class Builder(private val url: String, private val method: RequestMethod, context: Context?) {
        private var params: String? = null
        private var headers: MutableMap<String?, String?> = LinkedHashMap()

        // The core SDK's response cache is not part of this stand-in.
        fun setCachePolicy(policy: Int) = this

        fun setParams(params: String?) = apply { this.params = params }

        fun setHeaders(headers: MutableMap<String?, String?>) = apply { this.headers = headers }

        fun build() = RequestObject(url, method, params, headers)
    }
}

object WENetworkUtil {
    /** Returns "status" (HTTP code, -1 when the call fails) and "data" (the response body stream, or null). */
    @JvmStatic
    fun makeRequest(context: Context?, request: RequestObject, retry: Boolean, log: Boolean): Map<String, Any?> {
        return try {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            connection.requestMethod = request.method.name
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            for ((key, value) in request.headers) connection.setRequestProperty(key, value)
            if (request.method == RequestMethod.POST) {
                connection.doOutput = true
                val body = (request.params ?: "").toByteArray()
                val out = connection.outputStream
                if (request.headers["Content-Encoding"] == "gzip") GZIPOutputStream(out).use { it.write(body) }
                else out.use { it.write(body) }
            }
            val status = connection.responseCode
            mapOf("status" to status, "data" to (if (status < 400) connection.inputStream else connection.errorStream))
        } catch (e: Exception) {
            mapOf("status" to -1, "data" to null)
        }
    }

    @JvmStatic
    fun readEntireStream(inputStream: InputStream?): String {
        return inputStream?.bufferedReader()?.readText() ?: ""
    }
}
