// Stand-in for the geolocator plugin's merged listener class (named A8.d_2 by WidgetConfigDao_Impl): kind 12 answers
// "isLocationServiceEnabled" on the reply held in [b]; as a Dagger provider it hands out that object.
package A8

import io.flutter.plugin.common.MethodChannel

/** Listener / provider by [kind]. */
class d_2(val kind: Int) : G8.a_2 {
    @JvmField
    var b: Any? = null

    fun onResult(enabled: Boolean) = (b as MethodChannel.Result).success(enabled)

    override fun get(): Any? = b
}
