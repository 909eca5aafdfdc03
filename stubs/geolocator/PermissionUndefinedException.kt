// Stand-in for the geolocator plugin's PermissionUndefinedException (named O2.b_2 by WidgetConfigDao_Impl's merged handler).
package O2

/** The location permission cannot be checked (no context or no manifest entry). */
class b_2 : Exception("Location permissions are not defined")
