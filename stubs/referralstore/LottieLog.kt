// Stand-in for Lottie's Logger.warning, used only by kind 0 of the merged class app.share.ReferralStore.
package lottielog

object LottieLog {
    fun warning(message: String) {
        // Logs every call, repeats included, whereas Lottie's default logcat logger writes each
        // warning text only once.
        android.util.Log.w("LOTTIE", message)
    }
}
