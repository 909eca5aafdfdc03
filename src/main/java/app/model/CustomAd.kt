package app.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An ad supplied by the host app. creativeType: 1 image, 2 video.
 */
class CustomAd(
    val id: Long,
    val advertiserName: String,
    val creativeType: Int,
    val videoUrl: String?,
    val imageUrl: String?,
    val trackingUrl: String?,
    val clickUrl: String,
    val clickThroughCta: String,
    val fullScreenCta: Boolean,
    val adDuration: Double
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(advertiserName)
        parcel.writeInt(creativeType)
        parcel.writeString(videoUrl)
        parcel.writeString(imageUrl)
        parcel.writeString(trackingUrl)
        parcel.writeString(clickUrl)
        parcel.writeString(clickThroughCta)
        parcel.writeInt(if (fullScreenCta) 1 else 0)
        parcel.writeDouble(adDuration)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CustomAd> {
            override fun createFromParcel(parcel: Parcel) = CustomAd(
                parcel.readLong(), parcel.readString()!!, parcel.readInt(), parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString()!!, parcel.readString()!!,
                parcel.readInt() == 1, parcel.readDouble()
            )

            override fun newArray(size: Int) = arrayOfNulls<CustomAd>(size)
        }
    }
}
