// Plain stand-ins for the header/footer wrappers of a list library folded into AttachStateListener (modes 2, 3).
package app.wrapper

import android.view.ViewTreeObserver

class HeaderWrapper(var treeObserver: ViewTreeObserver, val layoutListener: ViewTreeObserver.OnGlobalLayoutListener)

class FooterWrapper(var treeObserver: ViewTreeObserver, val layoutListener: ViewTreeObserver.OnGlobalLayoutListener)
