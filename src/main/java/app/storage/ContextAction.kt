/*
 * Declares a module-internal Context callback whose body ignores its argument and does nothing.
 */
package app.storage

import android.content.Context

internal val ContextAction: (Context) -> Unit = {}
