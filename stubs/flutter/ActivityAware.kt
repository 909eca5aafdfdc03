// Stand-in for the Flutter engine's ActivityAware and ActivityPluginBinding, named m8.a_2 / m8.b_2 as the plugin
// calls them. The binding implementation is o.e1_2 (ActivityBinding.kt).
package m8

/** ActivityAware. */
interface a_2 {
    fun onAttachedToActivity(binding: b_2)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: b_2)

    fun onDetachedFromActivity()
}

/** ActivityPluginBinding. */
interface b_2
