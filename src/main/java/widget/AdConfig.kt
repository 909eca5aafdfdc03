/*
 * Defines the ad settings models. AdConfig goes through Parcels with writeFields and
 * FieldsCreator, so its value list must follow the constructor's parameter order.
 */
package widget

import android.os.Parcel
import android.os.Parcelable
import app.ads.AdProvider

/**
 * The widget's ad settings (AdsConfigEntity without the widget id).
 */
data class AdConfig(
    val provider: AdProvider?,
    val startAdsAt: Int,
    val frequency: Int,
    val maxCount: Int,
    val enabled: Boolean,
    val label: String?,
    val labelBackground: String?,
    val labelColor: String?,
    val allowAdSkip: Boolean,
    val minAutoAdvance: Int,
    val adLabelFontSize: Int,
    val adUnitPath: String?
) : Parcelable {
    override fun describeContents() = 0
    /**
     * The list mirrors the constructor order exactly. A reordered or missing entry shifts every
     * later value when FieldsCreator reads it back by position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeFields(
        listOf(
            provider, startAdsAt, frequency, maxCount, enabled, label, labelBackground, labelColor,
            allowAdSkip, minAutoAdvance, adLabelFontSize, adUnitPath
        )
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdConfig> = FieldsCreator(AdConfig::class.java)
    }
}

/**
 * The "settings" object of the ads JSON.
 */
data class AdSettings(
    val adLabelFontSize: Int,
    val minAutoAdvance: Int,
    val label: String,
    val labelBackground: String,
    val labelColor: String,
    val allowAdSkip: Boolean
)

/**
 * The "config" object of the ads JSON.
 */
data class AdUnitConfig(val path: String)
