// Shim: the R8-outlined Kotlin helper named y.e_2 by WidgetConfigDao_Impl (StringBuilder(String) and the ordinal of an
// unboxed enum code); delegates to the standard library.
package y

object e_2 {
    fun b(text: String): StringBuilder = StringBuilder(text)

    /** Ordinal of an unboxed enum code (code 1 is the first constant). */
    fun d(code: Int): Int = code - 1
}
