// Plain stand-in (see Accessibility.kt): wraps a touch-exploration listener; equality follows the wrapped listener.
package app.accessibility

import android.view.accessibility.AccessibilityManager

class TouchExplorationListenerWrapper(val listener: AccessibilityManager.TouchExplorationStateChangeListener) :
    AccessibilityManager.TouchExplorationStateChangeListener {
    override fun onTouchExplorationStateChanged(enabled: Boolean) = listener.onTouchExplorationStateChanged(enabled)

    override fun equals(other: Any?) = other is TouchExplorationListenerWrapper && other.listener == listener

    override fun hashCode() = listener.hashCode()
}
