/*
 * Gives a view a labelled accessibility click action that runs a callback, and orders it after the
 * fragment's web view for screen readers.
 */
package app.slider

import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import android.os.Bundle
import android.view.View

class WebViewAccessibilityDelegate(
    private val fragment: StoryFragment,
    private val actionLabel: String,
    private val clickAction: () -> Unit
) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Set on the unwrapped platform node, so screen readers reach this view after the
        // fragment's web view.
        info.unwrap().setTraversalAfter(fragment.webView)

        // 16 is the click action id
        val action = AccessibilityActionCompat(
            16,
            actionLabel
        )
        info.addAction(action)
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        // Only the click action runs the callback and reports it handled; others get the default
        // handling.
        return if (action == 16) {
            clickAction.invoke()
            true
        } else {
            super.performAccessibilityAction(host, action, args)
        }
    }
}
