/*
 * Maps a ReferralStore's widget type, grid column count and title and badge position codes onto
 * the enums that decide how a story cell and its labels are laid out.
 */
package com.calbedex.android_sdk.ui.view

import app.config.StoriesWidgetType
import app.share.ReferralStore

// How a story cell sits in the widget: a carousel row, a grid column, or one full-width column.
internal enum class WidgetAlignmentEnum { FULL, HORIZONTAL, VERTICAL }

// Where the story name goes: below the image (code 1) or inside it (code 2).
internal enum class LabelEntity { NAME_LABEL, STORY_LABEL }

// Where the live/new labels go: inside the image's top-start corner (code 1) or on its bottom edge (code 2).
internal enum class LabelAlignmentEntity { IMAGE_LABEL, STORY_LABEL;
    companion object {
        /**
         * Any code other than 2, including 0 or an unknown value, falls back to IMAGE_LABEL.
         */
        fun of(code: Int) = if (code == 2) STORY_LABEL else IMAGE_LABEL
    }
}

/**
 * A carousel is always HORIZONTAL, whatever its column count. Otherwise the count comes from the
 * theme, then the widget, then the defaults, and exactly 1 gives FULL; for example, 3 gives
 * VERTICAL.
 */
internal fun ReferralStore.widgetAlignment(): WidgetAlignmentEnum = when {
    getWidgetType() == StoriesWidgetType.CAROUSEL -> WidgetAlignmentEnum.HORIZONTAL
    (themeSettings.gridColumns ?: widget?.gridColumnsCount ?: defaults.gridColumnCount) == 1 -> WidgetAlignmentEnum.FULL
    else -> WidgetAlignmentEnum.VERTICAL
}

internal fun ReferralStore.namePosition() = if (getStoryTitlePosition() == 2) LabelEntity.STORY_LABEL else LabelEntity.NAME_LABEL

internal fun ReferralStore.liveLabelPosition() = LabelAlignmentEntity.of(getBadgePosition())
