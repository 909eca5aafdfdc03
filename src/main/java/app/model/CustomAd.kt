/*
 * Host-supplied ad values, fixed once built and carried between components as a Parcel.
 * writeToParcel hands all ten fields to writeFields in the constructor's parameter order, and
 * CREATOR rebuilds instances through FieldsCreator for this class.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import widget.FieldsCreator
import widget.writeFields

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

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeFields(
        listOf(id, advertiserName, creativeType, videoUrl, imageUrl, trackingUrl, clickUrl, clickThroughCta, fullScreenCta, adDuration)
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CustomAd> = FieldsCreator(CustomAd::class.java)
    }
}
