package app.ui

import com.calbedex.android_sdk.ui.view.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import calbedex.sdk.ObjectFactory
import calbedex.sdk.CalbedexMeManager

class BitmapCache {

    /**
     * LruCache counts each entry as 1 unless sizeOf is overridden, so this limits entries, not
     * bytes. A 256 MB heap allows 33,554,432 entries.
     */
    val memoryCache = android.util.LruCache<String, android.graphics.Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt())

    internal suspend fun cacheBitmap(url: String, imageView: CircleImageView, bitmap: android.graphics.Bitmap) {
        memoryCache.put(url, bitmap)
        // The file name is the URL's hash code, so URLs with equal hashes write to the same file.
        val fileName = url.hashCode().toString()
        val cacheDir = CalbedexMeManager.instance.imageCacheDir
        val cacheFile = java.io.File(cacheDir, fileName)
        cacheFile.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }
        try {
            val outputStream = java.io.FileOutputStream(cacheFile)
            // The quality value is ignored for lossless PNG.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, outputStream)
        } catch (e: java.io.IOException) {
            e.printStackTrace()
        }
        // The memory and disk writes run on the caller's dispatcher; only the view update moves to
        // the main thread.
        withContext(Dispatchers.Main) {
            imageView.setImageBitmap(bitmap)
        }
    }

    companion object {
        val scope: Lazy<BitmapCache> = lazy { ObjectFactory.webViewFactory() as BitmapCache }

        /**
         * Blocking network call. Gives null on IOException or undecodable data; a non-HTTP URL
         * makes the cast throw instead.
         */
        fun downloadBitmap(url: String): android.graphics.Bitmap? {
            var inputStream: java.io.InputStream? = null
            return try {
                val connection = java.net.URL(url).openConnection()
                val httpConnection = connection as java.net.HttpURLConnection
                httpConnection.doInput = true
                httpConnection.connect()
                inputStream = httpConnection.inputStream
                android.graphics.BitmapFactory.decodeStream(inputStream)
            } catch (e: java.io.IOException) {
                null
            } finally {
                inputStream?.close()
            }
        }
    }
}
