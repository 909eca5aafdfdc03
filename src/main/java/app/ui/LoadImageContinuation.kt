/*
 * Tries the given URL first, then the same path on the "c77" host, then on the "aws" host, and
 * stops at the first bitmap that decodes. Any success is cached under the original URL.
 */
package app.ui

import com.calbedex.android_sdk.ui.view.CircleImageView
import java.io.IOException
import java.net.URL

internal suspend fun loadSliderImage(
    cache: BitmapCache,
    url: String,
    imageView: CircleImageView,
    fallbackUrls: Map<String, String>?
) {
    val bitmap = BitmapCache.downloadBitmap(url)
    if (bitmap != null) {
        cache.cacheBitmap(url, imageView, bitmap)
        return
    }
    // Without fallback hosts, a failed download leaves the view unchanged.
    fallbackUrls ?: return
    val c77Url = fallbackUrls.resolveFallbackUrl(url, "c77")
    val c77Bitmap = if (c77Url.isNotEmpty()) BitmapCache.downloadBitmap(c77Url) else null
    if (c77Bitmap != null) {
        cache.cacheBitmap(url, imageView, c77Bitmap)
        return
    }
    val awsUrl = fallbackUrls.resolveFallbackUrl(url, "aws")
    val awsBitmap = if (awsUrl.isNotEmpty()) BitmapCache.downloadBitmap(awsUrl) else null
    if (awsBitmap != null) {
        cache.cacheBitmap(url, imageView, awsBitmap)
    }
}

// Puts the host stored under [key] into [url]; empty when there is none or the URLs are malformed.
private fun Map<String, String>.resolveFallbackUrl(url: String, key: String): String {
    val hostUrl = get(key)
    if (hostUrl == null) {
        return ""
    }
    return try {
        if (hostUrl.isNotEmpty()) {
            val original = URL(url)
            val host = URL(hostUrl)
            val newUri = URL(original.protocol, host.host, original.file)
            newUri.toString()
        } else {
            ""
        }
    } catch (e: IOException) {
        ""
    }
}
