/*
 * Holds one fixed set of default widget and story styling values. Colours are ARGB ints, sizes are
 * ints or floats, and several settings are int codes. Every field is a constant initializer, so
 * all instances carry identical values and equals is true for any two of them. equals compares
 * most fields but not all. hashCode folds fields in declaration order through
 * AppContainer.hashInt, HashUtil.hashString and BehaviourMapper.enumHash, with extra
 * multiplications by 31 or 961 at some steps. toString prints every field.
 */
package app.config

import android.graphics.Color
import app.util.BehaviourMapper
import common.AppContainer
import common.HashUtil
import app.playback.PlaybackModeMap

class DefaultConfiguration {
    /**
     * Colour fields here are packed ARGB ints, as Android's Color constants are.
     */
    val widgetBackgroundColor = Color.WHITE
    val widgetBorderWidth = 0
    val widgetBorderColor = 0
    val widgetBorderRadius = 0F
    val widgetTitleVisible = false
    val widgetTitle = ""
    val widgetTitleFont = null
    val widgetTitleSize = 16
    val widgetTitleColor = Color.BLACK

    // Alignment, position and type values are int codes; PlaybackModeMap turns them into names
    val widgetTitleAlign = 3
    val widgetTitleBorderWidth = 0
    val widgetTitleBorderColor = 0
    val widgetHorizontalSpacing = 10
    val widgetVerticalSpacing = 5

    val storyImageHeight = 150
    val storyImageWidth = 150
    val storyImageBorderRadius = 50F
    val storyImageBorderSize = 1
    val storyImageBorderColor = Color.GRAY
    val itemBorderPadding = 0

    val storyTextPosition = 1
    val storyTextIsVisible = true
    val storyTextFont = null
    val storyTextSize = 12
    val storyTextColor = Color.BLACK
    val itemTextAlign = 1
    val progressBarColor = Color.RED
    val itemsGap = 5
    /**
     * Not part of equals or hashCode; toString is the only member in this class that reads it.
     */
    val itemMarkAsSeen = false
    val itemSeenOpacity = 20
    val itemSeenBorderColor = Color.GRAY
    val itemSeenBorderWidth = 0
    val itemLiveLabelPosition = 2
    val itemLiveLabel = "LIVE"
    val itemLiveBackground = 0
    val itemLiveColor = 0
    val itemLiveLabelSize = 12
    val itemLiveBorderWidth = 1
    /**
     * parseColor runs each time an instance is built; a six-digit hex string such as this one
     * yields a fully opaque colour.
     */
    val itemLiveBorderColor = Color.parseColor("#E86464")
    val itemNewLabelPosition = 1
    val itemNewLabelShow = false
    val itemNewLabel = "NEW"
    /**
     * 0xFFFFFF00 is 4294967040, above Int.MAX_VALUE (2147483647), so Kotlin types the literal as
     * Long; toInt() keeps the low 32 bits, giving the Int -256.
     */
    val itemNewBackground = 0xFFFFFF00.toInt()
    /**
     * Same conversion: 0xFFFFFFFF as a Long becomes the Int -1 after toInt().
     */
    val itemNewColor = 0xFFFFFFFF.toInt()
    val itemNewLabelSize = 12
    val gridColumnCount = 1
    val widgetType = 1

    /**
     * Compares 34 of the 47 fields. It leaves out widgetBorderWidth, widgetBorderColor,
     * widgetTitleVisible, widgetTitleFont, both widgetTitleBorder fields, itemBorderPadding,
     * storyTextFont, itemMarkAsSeen, itemSeenBorderWidth, itemLiveBackground, itemLiveColor and
     * itemNewLabelShow.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The !is check is also true for null, so a null argument returns false here.
        if (other !is DefaultConfiguration) return false
        // The Float fields go through compareTo, which treats NaN as equal to NaN and separates
        // 0.0f from -0.0f, unlike == on Float. The Int, Boolean and String fields use ==.
        return widgetBackgroundColor == other.widgetBackgroundColor &&
                widgetBorderRadius.compareTo(other.widgetBorderRadius) == 0 &&
                widgetTitle == other.widgetTitle &&
                widgetTitleSize == other.widgetTitleSize &&
                widgetTitleColor == other.widgetTitleColor &&
                widgetTitleAlign == other.widgetTitleAlign &&
                widgetHorizontalSpacing == other.widgetHorizontalSpacing &&
                widgetVerticalSpacing == other.widgetVerticalSpacing &&
                storyImageHeight == other.storyImageHeight &&
                storyImageWidth == other.storyImageWidth &&
                storyImageBorderRadius.compareTo(other.storyImageBorderRadius) == 0 &&
                storyImageBorderSize == other.storyImageBorderSize &&
                storyImageBorderColor == other.storyImageBorderColor &&
                storyTextPosition == other.storyTextPosition &&
                storyTextIsVisible == other.storyTextIsVisible &&
                storyTextSize == other.storyTextSize &&
                storyTextColor == other.storyTextColor &&
                itemTextAlign == other.itemTextAlign &&
                progressBarColor == other.progressBarColor &&
                itemsGap == other.itemsGap &&
                itemSeenOpacity == other.itemSeenOpacity &&
                itemSeenBorderColor == other.itemSeenBorderColor &&
                itemLiveLabelPosition == other.itemLiveLabelPosition &&
                itemLiveLabel == other.itemLiveLabel &&
                itemLiveLabelSize == other.itemLiveLabelSize &&
                itemLiveBorderWidth == other.itemLiveBorderWidth &&
                itemLiveBorderColor == other.itemLiveBorderColor &&
                itemNewLabelPosition == other.itemNewLabelPosition &&
                itemNewLabel == other.itemNewLabel &&
                itemNewBackground == other.itemNewBackground &&
                itemNewColor == other.itemNewColor &&
                itemNewLabelSize == other.itemNewLabelSize &&
                gridColumnCount == other.gridColumnCount &&
                widgetType == other.widgetType
    }

    /**
     * Starts from widgetBackgroundColor.hashCode() * 31 and passes the running value as the seed
     * of each next step, so reordering steps changes the result. Int arithmetic wraps on overflow
     * without error. Some fields that equals leaves out are hashed here, for example
     * widgetBorderWidth, widgetBorderColor, itemBorderPadding, itemLiveBackground and
     * itemLiveColor.
     */
    override fun hashCode(): Int {
        var result = AppContainer.hashInt(
            widgetBorderColor,
            AppContainer.hashInt(widgetBorderWidth, widgetBackgroundColor.hashCode() * 31)
        )
        // 961 is 31 × 31, so this step multiplies the running value twice before widgetTitle is
        // folded in; widgetTitleVisible, declared between the two, adds nothing.
        result = HashUtil.hashString((widgetBorderRadius.hashCode() + result) * 961, widgetTitle) * 31
        result = AppContainer.hashInt(widgetTitleSize, result)
        result = AppContainer.hashInt(widgetTitleColor, result)
        // The nested calls run inside out. widgetTitleAlign's enumHash is added first and the sum
        // is multiplied by 31. Then widgetTitleBorderWidth is hashed on, and
        // widgetTitleBorderColor last.
        result = AppContainer.hashInt(
            widgetTitleBorderColor,
            AppContainer.hashInt(
                widgetTitleBorderWidth,
                (BehaviourMapper.enumHash(widgetTitleAlign) + result) * 31
            )
        )
        result = AppContainer.hashInt(widgetHorizontalSpacing, result)
        result = AppContainer.hashInt(widgetVerticalSpacing, result)
        result = AppContainer.hashInt(storyImageHeight, result)
        result = AppContainer.hashInt(storyImageWidth, result)
        // Folded inline rather than through hashInt: the Float's own hashCode is added and the sum
        // is multiplied by 31.
        result = (storyImageBorderRadius.hashCode() + result) * 31
        result = AppContainer.hashInt(storyImageBorderSize, result)
        result = AppContainer.hashInt(itemBorderPadding, AppContainer.hashInt(storyImageBorderColor, result))
        result = (BehaviourMapper.enumHash(storyTextPosition) + result) * 31
        // The Boolean adds 1 when true and 0 when false; with the default true, 1 is added before
        // the 961 multiplication.
        result = (result + if (storyTextIsVisible) 1 else 0) * 961
        result = AppContainer.hashInt(storyTextSize, result)
        result = AppContainer.hashInt(storyTextColor, result)
        result = (BehaviourMapper.enumHash(itemTextAlign) + result) * 31
        result = AppContainer.hashInt(progressBarColor, result)
        // The trailing * 31 gives one more multiplication after itemsGap; itemMarkAsSeen, next in
        // declaration order, is not hashed.
        result = AppContainer.hashInt(itemsGap, result) * 31
        result = AppContainer.hashInt(itemSeenOpacity, result)
        result = AppContainer.hashInt(itemSeenBorderWidth, AppContainer.hashInt(itemSeenBorderColor, result))
        // Nested calls run inside out: itemLiveLabelPosition's enumHash, then itemLiveLabel's
        // string hash, then itemLiveBackground, then itemLiveColor.
        result = AppContainer.hashInt(
            itemLiveColor,
            AppContainer.hashInt(
                itemLiveBackground,
                HashUtil.hashString(
                    (BehaviourMapper.enumHash(itemLiveLabelPosition) + result) * 31,
                    itemLiveLabel
                )
            )
        )
        result = AppContainer.hashInt(itemLiveLabelSize, result)
        result = AppContainer.hashInt(itemLiveBorderWidth, result)
        result = AppContainer.hashInt(itemLiveBorderColor, result)
        // itemNewLabelShow is not hashed; the 961 factor multiplies twice after
        // itemNewLabelPosition before itemNewLabel is folded in.
        result = HashUtil.hashString(
            (BehaviourMapper.enumHash(itemNewLabelPosition) + result) * 961,
            itemNewLabel
        )
        result = AppContainer.hashInt(itemNewBackground, result)
        result = AppContainer.hashInt(itemNewColor, result)
        result = AppContainer.hashInt(itemNewLabelSize, result)
        result = AppContainer.hashInt(gridColumnCount, result)
        // widgetType is added with no final multiplication, so the result is enumHash(widgetType)
        // plus the running total.
        return BehaviourMapper.enumHash(widgetType) + result
    }

    /**
     * Prints all 47 fields in declaration order, including those that equals ignores. The two
     * label positions share labelPositionName.
     */
    override fun toString(): String =
        "DefaultConfiguration(widgetBackgroundColor=$widgetBackgroundColor" +
                ", widgetBorderWidth=$widgetBorderWidth, widgetBorderColor=$widgetBorderColor" +
                ", widgetBorderRadius=$widgetBorderRadius, widgetTitleVisible=$widgetTitleVisible" +
                ", widgetTitle=$widgetTitle, widgetTitleFont=$widgetTitleFont" +
                ", widgetTitleSize=$widgetTitleSize, widgetTitleColor=$widgetTitleColor" +
                ", widgetTitleAlign=${PlaybackModeMap.widgetTitleAlignName(widgetTitleAlign)}" +
                ", widgetTitleBorderWidth=$widgetTitleBorderWidth, widgetTitleBorderColor=$widgetTitleBorderColor" +
                ", widgetHorizontalSpacing=$widgetHorizontalSpacing, widgetVerticalSpacing=$widgetVerticalSpacing" +
                ", storyImageHeight=$storyImageHeight, storyImageWidth=$storyImageWidth" +
                ", storyImageBorderRadius=$storyImageBorderRadius, storyImageBorderSize=$storyImageBorderSize" +
                ", storyImageBorderColor=$storyImageBorderColor, itemBorderPadding=$itemBorderPadding" +
                ", storyTextPosition=${PlaybackModeMap.storyTextPositionName(storyTextPosition)}" +
                ", storyTextIsVisible=$storyTextIsVisible, storyTextFont=$storyTextFont" +
                ", storyTextSize=$storyTextSize, storyTextColor=$storyTextColor" +
                ", itemTextAlign=${PlaybackModeMap.itemTextAlignName(itemTextAlign)}" +
                ", progressBarColor=$progressBarColor, itemsGap=$itemsGap, itemMarkAsSeen=$itemMarkAsSeen" +
                ", itemSeenOpacity=$itemSeenOpacity, itemSeenBorderColor=$itemSeenBorderColor" +
                ", itemSeenBorderWidth=$itemSeenBorderWidth" +
                ", itemLiveLabelPosition=${PlaybackModeMap.labelPositionName(itemLiveLabelPosition)}" +
                ", itemLiveLabel=$itemLiveLabel, itemLiveBackground=$itemLiveBackground" +
                ", itemLiveColor=$itemLiveColor, itemLiveLabelSize=$itemLiveLabelSize" +
                ", itemLiveBorderWidth=$itemLiveBorderWidth, itemLiveBorderColor=$itemLiveBorderColor" +
                ", itemNewLabelPosition=${PlaybackModeMap.labelPositionName(itemNewLabelPosition)}" +
                ", itemNewLabelShow=$itemNewLabelShow, itemNewLabel=$itemNewLabel" +
                ", itemNewBackground=$itemNewBackground, itemNewColor=$itemNewColor" +
                ", itemNewLabelSize=$itemNewLabelSize, gridColumnCount=$gridColumnCount" +
                ", widgetType=${PlaybackModeMap.widgetTypeName(widgetType)})"
}
