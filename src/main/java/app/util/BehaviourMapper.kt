/*
 * enumHash and ordinal are the same subtraction; e.g. mappingsFor(3) gives [1, 2, 3].
 */
package app.util

/**
 * Int codes stand in for enum constants (code 1 is the first constant); this gives the ordinal.
 */
object BehaviourMapper {
    /**
     * Code 1 gives 0 and 3 gives 2; code 0 gives -1, which is no ordinal.
     */
    fun ordinal(code: Int) = code - 1

    // DefaultConfiguration's name for ordinal (a code field's share of a hash).
    fun enumHash(code: Int) = ordinal(code)

    /** The codes of an enum with [count] constants, in declaration order (the values() of a code enum). */
    @JvmStatic
    fun mappingsFor(count: Int) = IntArray(count) { it + 1 }
}
