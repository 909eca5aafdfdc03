// Plain stand-ins for the view-library glue folded into AttachStateListener (modes 1-4: draw listener,
// header/footer wrapper layout listeners, touch-exploration listener); nothing in the app creates them.
package app.draw

import android.view.ViewTreeObserver

interface DrawListener : ViewTreeObserver.OnDrawListener
