// Plain stand-in for the accessibility glue folded into AttachStateListener (mode 4): a layout with a
// touch-exploration listener (its AccessibilityManager wrapper is in TouchExploration.kt).
package app.widget

import android.content.Context
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout

open class AccessibleLayout(context: Context) : FrameLayout(context) {
    var touchExplorationListener: AccessibilityManager.TouchExplorationStateChangeListener? = null
    val accessibilityManager: AccessibilityManager?
        get() = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
}
