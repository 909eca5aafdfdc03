// Stand-in for Media3's Util.binarySearchCeil (searchutil copy), used only by kind 10 of the merged class
// app.share.ReferralStore: the index of the first element >= value (or > value when not inclusive).
package searchutil

object SearchUtil {
    fun binarySearchCeil(array: LongArray, value: Long, inclusive: Boolean): Int {
        var index = java.util.Arrays.binarySearch(array, value)
        if (index < 0) return index.inv()
        while (index < array.size && array[index] == value) index++
        return if (inclusive) index - 1 else index
    }
}
