// Stand-in for share_plus' chooser result receiver, targeted only by kind 7 of the merged class app.share.ReferralStore.
package dev.fluttercommunity.plus.share

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SharePlusPendingIntent : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        result = intent.getParcelableExtra<android.content.ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)?.flattenToString() ?: ""
    }

    companion object {
        var result = ""
    }
}
