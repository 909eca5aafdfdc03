/*
 * Rebuilds Widget and WidgetBaseTemplate from a Parcel by reading each field straight into the
 * constructor call. The read order here must stay in step with the order in which those models
 * write. Any other kind throws IllegalArgumentException in both methods.
 */
package widget

import android.os.Parcel
import android.os.Parcelable
import app.util.UrlBuilder
import java.util.Date

/**
 * Creator of the widget models: kind 7 Widget, kind 8 WidgetBaseTemplate. Reads the fields back in
 * writeToParcel order; type codes come back from their UrlBuilder names.
 */
class ModelParcelCreator<T>(private val kind: Int) : Parcelable.Creator<T> {

    @Suppress("UNCHECKED_CAST")
    override fun createFromParcel(parcel: Parcel): T = when (kind) {
        7 -> Widget(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt() != 0,
            if (parcel.readInt() == 0) 0 else UrlBuilder.typeCode(parcel.readString()),
            if (parcel.readInt() == 0) 0 else UrlBuilder.experienceTypeCode(parcel.readString()),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else AppConfiguration.CREATOR.createFromParcel(parcel),
            parcel.readInt() != 0,
            parcel.readString(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readString(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readSerializable() as Date?,
            parcel.readString(),
            parcel.readString(),
            parcel.createStringArrayList()!!,
            if (parcel.readInt() == 0) null else LinkedHashMap<String, String>().apply {
                // The map is written as a presence flag, a count, then key-value pairs; for
                // example, a count of 2 reads four strings. A LinkedHashMap keeps them in the
                // order written.
                repeat(parcel.readInt()) { put(parcel.readString()!!, parcel.readString()!!) }
            },
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else AdConfig.CREATOR.createFromParcel(parcel)
        )
        8 -> WidgetBaseTemplate(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0)
        else -> throw IllegalArgumentException("Unknown parcelable kind $kind")
    } as T

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<T?> = when (kind) {
        7 -> arrayOfNulls<Widget>(size)
        8 -> arrayOfNulls<WidgetBaseTemplate>(size)
        else -> throw IllegalArgumentException("Unknown parcelable kind $kind")
    } as Array<T?>
}
