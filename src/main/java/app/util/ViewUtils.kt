/*
 * Wraps ViewCompat.isLaidOut, true once the view has been laid out.
 */
package app.util

import android.view.View
import androidx.core.view.ViewCompat

object ViewUtils {
    fun isLaidOut(view: View): Boolean = ViewCompat.isLaidOut(view)
}
