/*
 * The String counterpart of AppContainer.hashInt, except that the accumulator comes first.
 */
package common

object HashUtil {
    /**
     * One step of a hand-written hashCode: adds the string's hash (0 for null), then multiplies by 31.
     */
    fun hashString(acc: Int, value: String?) = (acc + (value?.hashCode() ?: 0)) * 31
}
