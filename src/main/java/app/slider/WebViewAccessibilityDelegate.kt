package app.slider

import U.b_2
import V.d_2
import V.i_2
import android.os.Bundle
import android.view.View

class WebViewAccessibilityDelegate(
    private val fragment: StoryFragment,
    private val actionLabel: String,
    private val clickAction: () -> Unit
) : b_2() {

    override fun d(host: View, info: i_2) {
        a.onInitializeAccessibilityNodeInfo(host, info.a)
        // Screen readers visit this view after the fragment's WebView.
        info.a.setTraversalAfter(fragment.webView)

        // 16 is the click action id
        val action = d_2(
            16,
            actionLabel
        )
        info.b(action)
    }

    override fun g(host: View, action: Int, args: Bundle?): Boolean {
        // 16 matches the id offered above; other actions go to the default handling.
        return if (action == 16) {
            clickAction.invoke()
            true
        } else {
            super.g(host, action, args)
        }
    }
}
