/*
 * One attach-state listener class serves several owners, and the integer mode decides how `target`
 * is cast and what attach and detach do. Mode 1 hooks the target draw listener onto the view's
 * tree observer. Mode 0 drops the target id from CallbackDispatcher.dataByView on detach. Modes 2
 * and 3 remove a header or footer wrapper's global layout listener on detach. Any other mode adds
 * or removes an AccessibleLayout's touch exploration listener with its accessibility manager.
 * Callers must pass a target of the type that the mode expects, or the cast throws
 * ClassCastException.
 */
package app.inline

import android.view.View
import app.accessibility.TouchExplorationListenerWrapper
import app.draw.DrawListener
import app.widget.AccessibleLayout
import app.wrapper.FooterWrapper
import app.wrapper.HeaderWrapper

// One listener shared by several owners; mode selects which owner `target` is.
internal class AttachStateListener(
    private val target: Any,
    private val mode: Int
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        when (mode) {
            0 -> {
                return
            }

            1 -> {
                // The listener goes on the observer of the view that was just attached, which is
                // alive at this point.
                view.viewTreeObserver.addOnDrawListener(target as DrawListener)
                // Unregistering right away means the draw listener is added on the first attach
                // only, and later re-attaches add nothing.
                view.removeOnAttachStateChangeListener(this)
            }

            2 -> {
            }

            3 -> {
            }

            else -> {
                // This branch covers every mode outside 0 to 3.
                val layout = target as AccessibleLayout
                if (layout.touchExplorationListener != null) {
                    val accessibilityManager = layout.accessibilityManager
                    if (accessibilityManager != null) {
                        // The touch exploration listener is registered only while the layout
                        // reports that it is attached.
                        if (layout.isAttachedToWindow) {
                            accessibilityManager.addTouchExplorationStateChangeListener(
                                TouchExplorationListenerWrapper(layout.touchExplorationListener!!)
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        when (mode) {
            0 -> {
                val viewId = target as String
                CallbackDispatcher.dataByView.remove(viewId)
            }

            1 -> {
                // Mode 1 also unregisters on detach, so a view that detaches before its first
                // attach never adds the draw listener later.
                view.removeOnAttachStateChangeListener(this)
            }

            2 -> {
                // Modes 2 and 3 share detachAction, which checks the mode again to pick the
                // wrapper type.
                detachAction(view)
            }

            3 -> {
                detachAction(view)
            }

            else -> {
                val layout = target as AccessibleLayout
                if (layout.touchExplorationListener != null) {
                    val accessibilityManager = layout.accessibilityManager
                    if (accessibilityManager != null) {
                        accessibilityManager.removeTouchExplorationStateChangeListener(
                            TouchExplorationListenerWrapper(layout.touchExplorationListener!!)
                        )
                    }
                }
            }
        }
    }

    /**
     * Removes the wrapper's layout listener and then unregisters this listener, so the cleanup
     * runs once per registration.
     */
    private fun detachAction(view: View) {
        when (mode) {
            2 -> {
                val headerWrapper = target as HeaderWrapper
                val viewTreeObserver = headerWrapper.treeObserver
                // With a null observer nothing is removed, but control still reaches the
                // self-unregistration at the end.
                if (viewTreeObserver != null) {
                    // A dead observer can no longer be used, so take the view's current one.
                    if (!viewTreeObserver.isAlive) {
                        headerWrapper.treeObserver = view.viewTreeObserver
                    }
                    headerWrapper.treeObserver.removeGlobalOnLayoutListener(headerWrapper.layoutListener)
                }
            }

            3 -> {
                val footerWrapper = target as FooterWrapper
                val viewTreeObserver = footerWrapper.treeObserver
                if (viewTreeObserver != null) {
                    if (!viewTreeObserver.isAlive) {
                        footerWrapper.treeObserver = view.viewTreeObserver
                    }
                    footerWrapper.treeObserver.removeGlobalOnLayoutListener(footerWrapper.layoutListener)
                }
            }

            else -> {
                // Modes other than 2 and 3 return here, before this listener unregisters itself.
                return
            }
        }
        view.removeOnAttachStateChangeListener(this)
    }
}
