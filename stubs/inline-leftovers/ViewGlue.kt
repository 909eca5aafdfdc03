// Plain stand-in for the view-library draw listener folded into AttachStateListener (mode 1); nothing in the app
// creates it.
package app.draw

import android.view.ViewTreeObserver

interface DrawListener : ViewTreeObserver.OnDrawListener
