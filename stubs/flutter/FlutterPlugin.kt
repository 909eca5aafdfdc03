// Stand-in for the Flutter engine's FlutterPlugin and its FlutterPluginBinding, named l8.c_2 / l8.b_2 as the
// plugin calls them. A plain binding holding the messenger (c) and the platform view registry (e).
package l8

import io.flutter.plugin.platform.p_2
import p8.f_2

/** FlutterPlugin. */
interface c_2 {
    fun onAttachedToEngine(flutterPluginBinding: b_2)

    fun onDetachedFromEngine(binding: b_2)
}

/** FlutterPluginBinding: [c] = binaryMessenger, [e] = platformViewRegistry. */
class b_2(@JvmField val c: f_2, @JvmField val e: p_2)
