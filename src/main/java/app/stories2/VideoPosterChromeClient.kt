/*
 * Supplies the WebView's default video poster as a 10×10 opaque black bitmap that is built on
 * first request and reused afterwards. It also paints the originating view black when a new window
 * is requested.
 */
package app.stories2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class VideoPosterChromeClient : WebChromeClient() {

    private lateinit var bitmap: Bitmap
    private val posterLock = Any()

    override fun getDefaultVideoPoster(): Bitmap {
        // The second check under posterLock makes two threads arriving together build only one
        // bitmap; after creation, the outer check skips the lock.
        if (!::bitmap.isInitialized) {
            synchronized(posterLock) {
                if (!::bitmap.isInitialized) {
                    val bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bmp)
                    val paint = Paint().apply { color = Color.BLACK }
                    canvas.drawRect(0f, 0f, 10f, 10f, paint)
                    bitmap = bmp
                }
            }
        }
        return bitmap
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        view?.setBackgroundColor(Color.BLACK) // sets the background to black
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }
}
