// Stand-in for the R8 unboxed-enum helper named y.e_2 by WidgetConfigDao_Impl's merged geolocator handler.
package y

/** Ordinal of an unboxed enum code (code 1 is the first constant). */
object e_2 {
    fun d(code: Int): Int = code - 1
}
