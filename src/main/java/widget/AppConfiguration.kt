/*
 * Defines the widget's styling configuration and its fonts as Parcelables. Both write their
 * constructor values in order through writeFields and are rebuilt by FieldsCreator, which passes
 * the readValue results, by position, to the first constructor. Each writeToParcel list must
 * therefore follow its constructor exactly. Nested Font values go through writeValue as
 * Parcelables inside the configuration.
 */
package widget

import android.os.Parcel
import android.os.Parcelable

/**
 * A font of the widget configuration (FontEntity without the widget id).
 */
data class Font(val type: String?, val family: String?, val fontId: String?) : Parcelable {
    override fun describeContents() = 0
    /**
     * Three nullable strings; writeValue records null with its own marker, so a Font whose fields
     * are all null still round-trips.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeFields(listOf(type, family, fontId))

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Font> = FieldsCreator(Font::class.java)
    }
}

/**
 * The widget's "configuration" object, in the order MeasurementCallback kind 5 passes it. Align and
 * position values are the server's strings.
 */
data class AppConfiguration(
    val background: String?,
    val itemImgHeight: Int,
    val itemImgWidth: Int,
    val itemRadius: Int,
    val itemRadiusUnit: String?,
    val itemFontFamily: Font?,
    val itemFontSize: Int,
    val itemColor: String?,
    val itemTextAlign: String?,
    val itemTitleShow: Boolean,
    val itemBorderWidth: Int,
    val itemBorderColor: String?,
    val itemBorderPadding: Int,
    val itemOverlayColor: String?,
    val itemOverlayOpacity: Int,
    val itemMarkAsSeen: Boolean,
    val itemSeenOpacity: Int,
    val itemSeenBorderColor: String?,
    val itemSeenBorderWidth: Int,
    val itemLiveLabel: String?,
    val itemLiveBackground: String?,
    val itemLiveColor: String?,
    val itemLiveLabelSize: Int,
    val itemLiveBorderWidth: Int,
    val itemLiveBorderColor: String?,
    val itemLiveLabelPosition: String?,
    val itemNewLabelPosition: String?,
    val itemNewLabelShow: Boolean,
    val itemNewLabel: String?,
    val itemNewBackground: String?,
    val itemNewColor: String?,
    val itemNewLabelSize: Int,
    val borderRadius: Int,
    val borderWidth: Int,
    val borderColor: String?,
    val titleColor: String?,
    val titleSize: Int,
    val titleFont: Font?,
    val verticalSpacing: Int,
    val horizontalSpacing: Int,
    val headerBorderSize: Int,
    val headerBorderColor: String?,
    val headerAlign: String?,
    val itemsGap: Int,
    val modalBackground: String?,
    val modalBtnWidth: Int,
    val modalBtnHeight: Int,
    val modalBtnBackground: String?,
    val modalBtnFill: String?,
    val itemLiveLabelFont: Font?,
    val itemNewLabelFont: Font?,
) : Parcelable {
    override fun describeContents() = 0
    // All 51 values are written in constructor order. A new property must be added here at the
    // same position; otherwise the rebuilt object gets shifted or mistyped arguments and
    // newInstance fails.
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeFields(
        listOf(
            background, itemImgHeight, itemImgWidth, itemRadius, itemRadiusUnit, itemFontFamily, itemFontSize,
            itemColor, itemTextAlign, itemTitleShow, itemBorderWidth, itemBorderColor, itemBorderPadding,
            itemOverlayColor, itemOverlayOpacity, itemMarkAsSeen, itemSeenOpacity, itemSeenBorderColor,
            itemSeenBorderWidth, itemLiveLabel, itemLiveBackground, itemLiveColor, itemLiveLabelSize,
            itemLiveBorderWidth, itemLiveBorderColor, itemLiveLabelPosition, itemNewLabelPosition,
            itemNewLabelShow, itemNewLabel, itemNewBackground, itemNewColor, itemNewLabelSize, borderRadius,
            borderWidth, borderColor, titleColor, titleSize, titleFont, verticalSpacing, horizontalSpacing,
            headerBorderSize, headerBorderColor, headerAlign, itemsGap, modalBackground, modalBtnWidth,
            modalBtnHeight, modalBtnBackground, modalBtnFill, itemLiveLabelFont, itemNewLabelFont
        )
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppConfiguration> = FieldsCreator(AppConfiguration::class.java)
    }
}
