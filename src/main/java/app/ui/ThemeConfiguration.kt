/*
 * Carries window bar colors and flags into a Parcel. Each nullable color is written as a 0 or 1
 * presence flag, followed by its value if present. A reader must consume the ints in the same
 * order.
 */
package app.ui

import android.os.Parcel
import android.os.Parcelable
import creators.ParcelableCreator

data class ThemeConfiguration(
    val navigationBarColor: Int?,
    val isNavigationBarTranslucent: Boolean,
    val statusBarColor: Int?,
    val isStatusBarTranslucent: Boolean,
    val isWindowFullScreen: Boolean
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * When both colors are null and all flags are false, five zeros are written; when both colors
     * are set, seven ints are written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (navigationBarColor == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(navigationBarColor)
        }
        parcel.writeInt(if (isNavigationBarTranslucent) 1 else 0)
        if (statusBarColor == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(statusBarColor)
        }
        parcel.writeInt(if (isStatusBarTranslucent) 1 else 0)
        parcel.writeInt(if (isWindowFullScreen) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ThemeConfiguration> = ParcelableCreator(10)
    }
}
