/*
 * Keeps bitmaps in an in-memory LRU cache, writes each one as a PNG under the SDK's image cache
 * directory, and then shows it in a CircleImageView on the main thread. downloadBitmap fetches and
 * decodes a URL, and cacheBitmap stores and displays the result. The shared instance is created
 * lazily through ObjectFactory.
 */
package app.ui

import com.calbedex.android_sdk.ui.view.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import calbedex.sdk.ObjectFactory
import calbedex.sdk.CalbedexMeManager

class BitmapCache {

    /**
     * The limit is an eighth of the heap in bytes, and sizeOf counts each bitmap's bytes. A 256 MB
     * heap keeps up to 32 MB of bitmaps.
     */
    val memoryCache = object : android.util.LruCache<String, android.graphics.Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: android.graphics.Bitmap) = value.byteCount
    }

    internal suspend fun cacheBitmap(url: String, imageView: CircleImageView, bitmap: android.graphics.Bitmap) {
        memoryCache.put(url, bitmap)
        // The file name is the URL's hash code, so two URLs with equal hashes write to the same
        // file.
        val fileName = url.hashCode().toString()
        val cacheDir = CalbedexMeManager.instance.imageCacheDir
        val cacheFile = java.io.File(cacheDir, fileName)
        // The directory must exist before the stream opens, or opening it throws an IOException
        // that the catch below swallows.
        cacheFile.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }
        // A failed write is only printed; the bitmap stays in memory and is still shown.
        try {
            java.io.FileOutputStream(cacheFile).use { outputStream ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, outputStream)
            }
        } catch (e: java.io.IOException) {
            e.printStackTrace()
        }
        // View updates belong on the main thread, while the file write before this can run on any
        // dispatcher.
        withContext(Dispatchers.Main) {
            imageView.setImageBitmap(bitmap)
        }
    }

    companion object {
        val instance: Lazy<BitmapCache> = lazy { ObjectFactory.bitmapCacheFactory() as BitmapCache }

        /**
         * Returns null when connecting or reading throws IOException, and decodeStream also gives
         * null for undecodable data. The finally block closes the stream in both cases.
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
