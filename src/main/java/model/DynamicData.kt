/*
 * Carries one integration value across a Parcel. It writes the id and then the JSON as text, and
 * reads them back in the same order.
 */
package model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * A dynamic-integration value passed to the story page: its id and its JSON data.
 */
class DynamicData(val key: String, val value: JSONObject?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        // A null value is written as a null string and read back as null.
        parcel.writeString(value?.toString())
    }

    override fun describeContents() = 0

    // One entry per integration id: StoriesView.updateDynamicData replaces an entry with the same id.
    override fun equals(other: Any?) = other is DynamicData && other.key == key

    override fun hashCode() = key.hashCode()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DynamicData> {
            override fun createFromParcel(parcel: Parcel) =
                DynamicData(parcel.readString()!!, parcel.readString()?.let { JSONObject(it) })

            override fun newArray(size: Int) = arrayOfNulls<DynamicData>(size)
        }
    }
}
