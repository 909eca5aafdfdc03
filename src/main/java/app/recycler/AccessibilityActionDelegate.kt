/*
 * Works only on the accessibility path. A normal touch tap never reaches
 * performAccessibilityAction, so [action] runs only for clicks that accessibility services
 * perform.
 */
package app.recycler

import android.os.Bundle
import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Gives a view a click action with a TalkBack label and runs [action] when TalkBack performs it.
 */
class AccessibilityActionDelegate(private val label: String, private val action: () -> Unit) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // super fills the standard node first, and the labelled click action is then added on top.
        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, label))
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            this.action()
            // Returning true reports the click as handled, and super is not called, so the view's
            // default accessibility click handling is skipped.
            return true
        }
        // Other actions keep their default behaviour.
        return super.performAccessibilityAction(host, action, args)
    }
}
