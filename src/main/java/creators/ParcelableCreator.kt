/*
 * Rebuilds app.ui parcelables chosen by an integer kind. Only kind 10 is handled; any other kind
 * throws IllegalArgumentException in both methods.
 */
package creators

import android.os.Parcel
import android.os.Parcelable
import app.ui.ThemeConfiguration

/**
 * Creator of the app.ui parcelables; kind 10 is ThemeConfiguration. Reads the fields back in
 * writeToParcel order.
 */
class ParcelableCreator<T>(private val kind: Int) : Parcelable.Creator<T> {

    @Suppress("UNCHECKED_CAST")
    override fun createFromParcel(parcel: Parcel): T = when (kind) {
        // Each nullable Int is a presence flag, followed by its value only when the flag is
        // nonzero. Booleans are ints, where nonzero means true.
        10 -> ThemeConfiguration(
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt() != 0
        )
        else -> throw IllegalArgumentException("Unknown parcelable kind $kind")
    } as T

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<T?> = when (kind) {
        10 -> arrayOfNulls<ThemeConfiguration>(size)
        else -> throw IllegalArgumentException("Unknown parcelable kind $kind")
    } as Array<T?>
}
