/*
 * An empty ValueCallback for page scripts; every returned value, including null, is dropped.
 */
package app.slider

import android.webkit.ValueCallback

/**
 * Result of a script run on a story page; the pages' scripts return nothing the SDK reads.
 */
class EvaluateCallback(private val kind: Int) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {}
}
