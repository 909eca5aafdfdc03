/*
 * Probes the URL with one GET request, using 5-second connect and read timeouts, and ignores the
 * status code. Failures are logged at debug level and not thrown, and the connection is always
 * disconnected.
 */
package app.calbedex.sync

import app.report.ExceptionReporter
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class ConnectionChecker(val url: String, val logger: ExceptionReporter) {

    suspend fun check() {
        var connection: HttpURLConnection? = null
        try {
            val urlConnection = URL(url).openConnection()
            connection = urlConnection as HttpURLConnection

            connection?.requestMethod = "GET"
            connection?.connectTimeout = 5000
            connection?.readTimeout = 5000
            connection?.connect()
            // Reading responseCode makes the request go out and waits for the status line.
            connection?.responseCode

        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException extends IOException, so this handler has to come first to be
            // reached.
            Log.d("CrashlyticsManager", "Connection timed out: ${e.message}")

        } catch (e: IOException) {
            Log.d("CrashlyticsManager", "Network error: ${e.message}")

        } catch (e: Exception) {
            Log.d("CrashlyticsManager", "Unexpected error: ${e.message}")
        } finally {
            connection?.disconnect()
        }
    }
}
