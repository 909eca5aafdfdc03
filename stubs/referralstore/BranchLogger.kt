// Stand-in for BranchLogger, used only by kind 8 of the merged class app.share.ReferralStore.
package logging

import android.util.Log

object Logger {
    fun verbose(message: String?) = Log.v("BranchSDK", message.toString())
    fun error(message: String?) = Log.e("BranchSDK", message.toString())
    fun warning(message: String?) = Log.w("BranchSDK", message.toString())
}
