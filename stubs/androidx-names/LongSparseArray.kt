// Shim: androidx.collection.LongSparseArray under the obfuscated name w.h_2 and member names that the Room-generated
// relation loaders (WidgetConfigDao_Impl, QueryCallable) call; it is the real class with alias members.
package w

import androidx.collection.LongSparseArray

open class h_2<E> @JvmOverloads constructor(capacity: Int = 10) : LongSparseArray<E>(capacity) {
    fun e() = isEmpty()

    fun j() = size()

    fun f(index: Int) = keyAt(index)

    fun k(index: Int): E = valueAt(index)

    fun g(value: E, key: Long) = put(key, value)

    fun d(key: Long, valueIfKeyNotFound: E): E = get(key, valueIfKeyNotFound)

    fun h(other: LongSparseArray<out E>) = putAll(other)
}
