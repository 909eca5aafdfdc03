/*
 * Gives the models generic Parcel support: values are written with writeValue and read back by
 * reflection into the first public constructor.
 */
package widget

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcel support of the backend models below: the constructor values are written in order and
 * read back into the primary constructor.
 */
internal fun Parcel.writeFields(values: List<Any?>) = values.forEach { writeValue(it) }

internal fun <T> Parcel.readFields(type: Class<T>): T {
    val constructor = type.constructors.first()
    // Reads exactly as many values as the constructor has parameters, using the model's class
    // loader so that nested Parcelables resolve.
    val values = Array(constructor.parameterCount) { readValue(type.classLoader) }
    @Suppress("UNCHECKED_CAST")
    return constructor.newInstance(*values) as T
}

internal class FieldsCreator<T : Parcelable>(private val type: Class<T>) : Parcelable.Creator<T> {
    override fun createFromParcel(parcel: Parcel): T = parcel.readFields(type)

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<T?> = java.lang.reflect.Array.newInstance(type, size) as Array<T?>
}
