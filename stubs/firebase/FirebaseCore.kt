// Stand-in for the FlutterFire core plugin's Pigeon types (the plugin, its options message and reply), named app.core.*
// by the merged fragment app.task.DispatchTask (its default kind, initializeApp).
package app.core

import android.content.Context

class OptionsMessage(
    val apiKey: String?,
    val appId: String?,
    val databaseUrl: String?,
    val trackingId: String?,
    val messagingSenderId: String?,
    val storageBucket: String?,
    val projectId: String?,
    val authDomain: String?
)

class InitializeResponse(val name: String, val options: Map<String, Any?>)

class CorePlugin(val applicationContext: Context) {
    companion object {
        @JvmField
        val customAuthDomains = HashMap<String, String>()
    }
}
