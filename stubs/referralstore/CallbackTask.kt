// Stand-in for webview_flutter_android's response wrapper around a message channel (kind 3), used only by kind 2 of
// the merged class app.share.ReferralStore.
package tasks

import bridge.BridgeChannel

class CallbackTask(val channel: BridgeChannel, val kind: Int)
