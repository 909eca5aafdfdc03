// Stand-in for an unknown library's message listener, implemented by the merged fragment app.sync.ProviderAdapter.
package app.listener

import java.io.Serializable

interface Listener {
    fun onMessage(code: Int, serializable: Serializable)
    fun onReset()
}
