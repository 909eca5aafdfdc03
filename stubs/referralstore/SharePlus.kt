// Stand-in for share_plus internals (the pending-result manager, the lazy file-provider authority and the constant
// PendingIntent flag), used only by kind 7 of the merged class app.share.ReferralStore.
package shareplus

import android.app.PendingIntent
import app.share.ReferralStore
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

fun interface ShareResult {
    fun success(result: Any?)
}

class ShareResultManager {
    val called = AtomicBoolean(true)
    var callback: ShareResult? = null
}

/** Kind 0: the FileProvider authority of the host app. */
class ShareLambda(private val store: ReferralStore, private val kind: Int) : () -> Any {
    override fun invoke(): Any = (store.primary as Context).packageName + ".flutter.share_provider"
}

/** Kind 3: the mutability flag PendingIntents need on API 31+. */
class ConstantLambda(private val kind: Int) : () -> Any {
    override fun invoke(): Any = PendingIntent.FLAG_MUTABLE
}
