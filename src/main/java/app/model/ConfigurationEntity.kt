/*
 * Holds one widget's display settings as a flat immutable record keyed by widgetId. It covers item
 * thumbnail size, radius, font, borders and overlay, the seen state, live and new label styles,
 * the outer border, the title, spacing, the header and the modal button. Colours and labels are
 * nullable strings, while sizes, positions, alignments and opacities are plain integers.
 */
package app.model

/**
 * Every property is a read-only val in the primary constructor, so equals, hashCode and copy cover
 * all settings. To change one setting, copy the record with that named argument.
 */
data class ConfigurationEntity(
    val widgetId: Long,
    val background: String?,
    val itemImgHeight: Int,
    val itemImgWidth: Int,
    val itemRadius: Int,
    val itemRadiusUnit: String?,
    val itemFontSize: Int,
    val itemColor: String?,
    val itemTextAlign: Int,
    val itemTitleShow: Boolean,
    val itemBorderWidth: Int,
    val itemBorderColor: String?,
    val itemBorderPadding: Int,

    val itemOverlayColor: String?,
    val itemOverlayOpacity: Int,
    val itemSeenOpacity: Int,
    val itemSeenBorderColor: String?,
    val itemSeenBorderWidth: Int,
    val itemMarkAsSeen: Boolean,
    val itemLiveLabel: String?,
    val itemLiveBackground: String?,
    val itemLiveColor: String?,
    val itemLiveLabelSize: Int,
    val itemLiveBorderWidth: Int,
    val itemLiveBorderColor: String?,
    val itemLiveLabelPosition: Int,
    val itemNewLabelShow: Boolean,
    val itemNewLabel: String?,
    val itemNewBackground: String?,
    val itemNewColor: String?,
    val itemNewLabelPosition: Int,
    val itemNewLabelSize: Int,

    val borderRadius: Int,
    val borderWidth: Int,
    val borderColor: String?,

    val title: String?,
    val showTitle: Boolean,
    val titleSize: Int,
    val titleColor: String?,

    val storyTextPosition: Int,
    val verticalSpacing: Int,
    val horizontalSpacing: Int,
    val itemsGap: Int,
    val headerBorderSize: Int,
    val headerBorderColor: String?,
    val headerAlign: Int,

    val modalBackground: String?,
    val modalBtnWidth: Int,
    val modalBtnHeight: Int,
    val modalBtnBackground: String?,
    val modalBtnFill: String?,
)
