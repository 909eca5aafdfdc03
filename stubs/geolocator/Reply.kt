// Stand-in for the Flutter MethodChannel reply type the geolocator handler casts its result to (named o8.h_2 by
// WidgetConfigDao_Impl's merged handler).
package o8

/** A method-call reply (MethodChannel.Result). */
interface h_2 : io.flutter.plugin.common.MethodChannel.Result
