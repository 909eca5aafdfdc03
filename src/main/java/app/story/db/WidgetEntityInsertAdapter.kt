/*
 * Writes widget, configuration and ad-config records into three SQLite tables through Room's
 * insert machinery, with one class serving all three by switching on the kind passed to the
 * constructor. createQuery supplies the INSERT OR REPLACE text, and its column list fixes the
 * 1-based parameter positions that bind then fills from the matching entity in the same order.
 * Room compiles the query once per adapter and calls bind for each entity before running the
 * statement, so the kind chosen at construction must match the type of every entity handed in.
 * Booleans go in as 0 or 1, dates as millisecond counts, and integer codes become text or NULL
 * according to fixed mappings.
 */
package app.story.db

import androidx.room.EntityInsertionAdapter
import androidx.sqlite.db.SupportSQLiteStatement
import app.ads.AdProvider
import app.model.AdsConfigEntity
import app.model.ConfigurationEntity
import app.model.WidgetEntity
import com.calbedex.android_sdk.db.StorifymeDatabase_Impl
import org.json.JSONObject
import java.util.Date
import java.util.Locale

// Insert adapter for one table, picked by kind: 0 = widgets, 1 = configurations, anything else = adConfigs.
internal class WidgetEntityInsertAdapter(database: StorifymeDatabase_Impl, private val kind: Int) :
    EntityInsertionAdapter<Any>(database) {
    /**
     * Room compiles this text once and reuses the statement, so it depends only on kind and never
     * on an entity. Each column list must line up one for one with the positions bound in bind:
     * widgets has 24 columns and 24 placeholders, configurations 51 and adConfigs 13. OR REPLACE
     * means a row that conflicts on a primary or unique key is deleted and rewritten instead of
     * failing the insert.
     */
    override fun createQuery(): String = when (kind) {
        // Each ${"..."} template only splices in a literal name, so the SQL carries plain
        // backtick-quoted identifiers; the order here is the order positions 1 to 24 are bound in
        // the kind 0 branch.
        0 -> "INSERT OR REPLACE INTO `${"widgets"}` (`${"id"}`,`${"accountId"}`,`${"arrowStyle"}`,`${"autoplay"}`,`${"autoplayDelay"}`,`${"backgroundColor"}`,`${"itemEffect"}`,`${"name"}`,`${"openLinksInModal"}`,`${"openLinksInModalDesktop"}`,`${"planName"}`,`${"published"}`,`${"showTitle"}`,`${"skipBookend"}`,`${"tags"}`,`${"contentType"}`,`${"defaultDirection"}`,`${"type"}`,`${"experienceType"}`,`${"widgetTitle"}`,`${"updatedAt"}`,`${"additionalProps"}`,`${"altCdnUrls"}`,`${"gridColumnsCount"}`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        // Positions 1 to 51 are bound in the kind 1 branch, where several columns receive text
        // derived from integer codes rather than the raw Int.
        1 -> "INSERT OR REPLACE INTO `${"configurations"}` (`${"widgetId"}`,`${"background"}`,`${"itemImgHeight"}`,`${"itemImgWidth"}`,`${"itemRadius"}`,`${"itemRadiusUnit"}`,`${"itemFontSize"}`,`${"itemColor"}`,`${"itemTextAlign"}`,`${"itemTitleShow"}`,`${"itemBorderWidth"}`,`${"itemBorderColor"}`,`${"itemBorderPadding"}`,`${"itemOverlayColor"}`,`${"itemOverlayOpacity"}`,`${"itemSeenOpacity"}`,`${"itemSeenBorderColor"}`,`${"itemSeenBorderWidth"}`,`${"itemMarkAsSeen"}`,`${"itemLiveLabel"}`,`${"itemLiveBackground"}`,`${"itemLiveColor"}`,`${"itemLiveLabelSize"}`,`${"itemLiveBorderWidth"}`,`${"itemLiveBorderColor"}`,`${"itemLiveLabelPosition"}`,`${"itemNewLabelShow"}`,`${"itemNewLabel"}`,`${"itemNewBackground"}`,`${"itemNewColor"}`,`${"itemNewLabelPosition"}`,`${"itemNewLabelSize"}`,`${"borderRadius"}`,`${"borderWidth"}`,`${"borderColor"}`,`${"title"}`,`${"showTitle"}`,`${"titleSize"}`,`${"titleColor"}`,`${"storyTextPosition"}`,`${"verticalSpacing"}`,`${"horizontalSpacing"}`,`${"itemsGap"}`,`${"headerBorderSize"}`,`${"headerBorderColor"}`,`${"headerAlign"}`,`${"modalBackground"}`,`${"modalBtnWidth"}`,`${"modalBtnHeight"}`,`${"modalBtnBackground"}`,`${"modalBtnFill"}`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        else -> "INSERT OR REPLACE INTO `${"adConfigs"}` (`${"widgetId"}`,`${"provider"}`,`${"startAdsAt"}`,`${"frequency"}`,`${"maxCount"}`,`${"enabled"}`,`${"adLabel"}`,`${"adLabelBackground"}`,`${"adLabelColor"}`,`${"allowAdSkip"}`,`${"minAutoAdvance"}`,`${"adLabelFontSize"}`,`${"adUnitPath"}`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
    }

    /**
     * Binds every placeholder of the statement createQuery built for the same kind, by position
     * starting at 1. Absent strings and numbers become SQL NULL, and non-null Ints are widened
     * with toLong, which cannot overflow. An unknown experienceType or provider value throws
     * IllegalArgumentException partway through, so the exception leaves bind before the statement
     * runs for that entity.
     */
    @Suppress("DEPRECATION", "NewApi")
    override fun bind(statement: SupportSQLiteStatement, entity: Any) {
        when (kind) {
            0 -> {
                // The cast throws ClassCastException if an entity of another type reaches this
                // branch; after it, entity is smart-cast so its properties can be read directly.
                entity as WidgetEntity
                // id is non-null, so position 1 is always bound as an integer.
                statement.bindLong(1, entity.id.toLong())
                val _tmpAccountId: String? = entity.accountId
                // Every nullable string here follows this pattern: bindNull when the value is
                // absent, bindString otherwise, so absence is stored as SQL NULL.
                if (_tmpAccountId == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, _tmpAccountId)
                }
                val _tmpArrowStyle: String? = entity.arrowStyle
                if (_tmpArrowStyle == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindString(3, _tmpArrowStyle)
                }
                // Booleans are stored as integers, true as 1 and false as 0; every Boolean column
                // below uses the same rule.
                val _tmp: Int = if (entity.autoplay) 1 else 0
                statement.bindLong(4, _tmp.toLong())
                statement.bindLong(5, entity.autoplayDelay.toLong())
                val _tmpBackgroundColor: String? = entity.backgroundColor
                if (_tmpBackgroundColor == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindString(6, _tmpBackgroundColor)
                }
                val _tmpItemEffect: String? = entity.itemEffect
                if (_tmpItemEffect == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindString(7, _tmpItemEffect)
                }
                val _tmpName: String? = entity.name
                if (_tmpName == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindString(8, _tmpName)
                }
                val _tmp_1: Int = if (entity.openLinksInModal) 1 else 0
                statement.bindLong(9, _tmp_1.toLong())
                val _tmp_2: Int = if (entity.openLinksInModalDesktop) 1 else 0
                statement.bindLong(10, _tmp_2.toLong())
                val _tmpPlanName: String? = entity.planName
                if (_tmpPlanName == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindString(11, _tmpPlanName)
                }
                val _tmp_3: Int = if (entity.published) 1 else 0
                statement.bindLong(12, _tmp_3.toLong())
                val _tmp_4: Int = if (entity.showTitle) 1 else 0
                statement.bindLong(13, _tmp_4.toLong())
                val _tmp_5: Int = if (entity.skipBookend) 1 else 0
                statement.bindLong(14, _tmp_5.toLong())
                val _tmpTags: String? = entity.tags
                if (_tmpTags == null) {
                    statement.bindNull(15)
                } else {
                    statement.bindString(15, _tmpTags)
                }
                val _tmpContentType: String? = entity.contentType
                if (_tmpContentType == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindString(16, _tmpContentType)
                }
                val _tmpDefaultDirection: String? = entity.defaultDirection
                if (_tmpDefaultDirection == null) {
                    statement.bindNull(17)
                } else {
                    statement.bindString(17, _tmpDefaultDirection)
                }
                // Worked cases: a type of 1 stores 0, while 0, 2 or any other value stores 1, so
                // the column keeps only whether the type equals 1.
                val _tmpType: Int = entity.type
                // Stored as 0 for carousel widgets, 1 for every other type
                val _tmp_6: Int = if (_tmpType == 1) 0 else 1
                statement.bindLong(18, _tmp_6.toLong())
                val _tmpExperienceType: Int = entity.experienceType
                // An experienceType of 0 is stored as NULL rather than text; only 1 and 2 have
                // text forms.
                if (_tmpExperienceType == 0) {
                    statement.bindNull(19)
                } else {
                    // 1 stores "STORY" and 2 stores "SHORTS"; any other code, such as 3 or -1,
                    // throws before position 19 is bound, so such a widget cannot be written.
                    val _result: String = when (_tmpExperienceType) {
                        1 -> "STORY"

                        2 -> "SHORTS"

                        else -> throw IllegalArgumentException("Can't convert enum to string, unknown enum value: $_tmpExperienceType")
                    }
                    statement.bindString(19, _result)
                }
                val _tmpWidgetTitle: String? = entity.widgetTitle
                if (_tmpWidgetTitle == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindString(20, _tmpWidgetTitle)
                }
                val _tmpUpdatedAt: Date? = entity.updatedAt
                // Dates are stored as Date.time, milliseconds since the Unix epoch; a null date
                // gives a null Long and therefore a NULL column.
                val _tmp_7: Long? = _tmpUpdatedAt?.time
                if (_tmp_7 == null) {
                    statement.bindNull(21)
                } else {
                    statement.bindLong(21, _tmp_7)
                }
                val _tmpAdditionalProps: String? = entity.additionalProps
                if (_tmpAdditionalProps == null) {
                    statement.bindNull(22)
                } else {
                    statement.bindString(22, _tmpAdditionalProps)
                }
                // The map is serialised with org.json, so position 23 is never NULL: a missing map
                // is written as {} and a one-entry map of "a" to "b" as {"a":"b"}.
                val _tmpAltCdnUrls: String = JSONObject(entity.altCdnUrls ?: emptyMap<String, String>()).toString()
                statement.bindString(23, _tmpAltCdnUrls)
                val _tmpGridColumnsCount: Int? = entity.gridColumnsCount
                // gridColumnsCount is the only nullable Int property in this branch, so among its
                // integer columns it alone can be NULL.
                if (_tmpGridColumnsCount == null) {
                    statement.bindNull(24)
                } else {
                    statement.bindLong(24, _tmpGridColumnsCount.toLong())
                }
            }

            1 -> {
                // Same cast rule as the widgets branch: only a ConfigurationEntity may arrive when
                // kind is 1, otherwise ClassCastException is thrown.
                entity as ConfigurationEntity
                statement.bindLong(1, entity.widgetId.toLong())
                val _tmpBackground: String? = entity.background
                if (_tmpBackground == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, _tmpBackground)
                }
                // Sizes, widths, radii, opacities and spacings in this branch are non-null Ints
                // bound directly as integers, with no unit conversion or range check, so zero and
                // negative values are stored as given.
                statement.bindLong(3, entity.itemImgHeight.toLong())
                statement.bindLong(4, entity.itemImgWidth.toLong())
                statement.bindLong(5, entity.itemRadius.toLong())
                val _tmpItemRadiusUnit: String? = entity.itemRadiusUnit
                if (_tmpItemRadiusUnit == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindString(6, _tmpItemRadiusUnit)
                }
                statement.bindLong(7, entity.itemFontSize.toLong())
                val _tmpItemColor: String? = entity.itemColor
                if (_tmpItemColor == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindString(8, _tmpItemColor)
                }
                // Text alignment is never NULL: 2 gives "start", 3 gives "end", and every other
                // code, including 0 and 1, gives "center".
                val _tmpItemTextAlign: Int = entity.itemTextAlign
                val _tmp_8: String = when (_tmpItemTextAlign) {
                    2 -> "start"

                    3 -> "end"

                    else -> "center"
                }
                statement.bindString(9, _tmp_8)
                val _tmp_9: Int = if (entity.itemTitleShow) 1 else 0
                statement.bindLong(10, _tmp_9.toLong())
                statement.bindLong(11, entity.itemBorderWidth.toLong())
                val _tmpItemBorderColor: String? = entity.itemBorderColor
                if (_tmpItemBorderColor == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindString(12, _tmpItemBorderColor)
                }
                statement.bindLong(13, entity.itemBorderPadding.toLong())
                val _tmpItemOverlayColor: String? = entity.itemOverlayColor
                if (_tmpItemOverlayColor == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindString(14, _tmpItemOverlayColor)
                }
                statement.bindLong(15, entity.itemOverlayOpacity.toLong())
                statement.bindLong(16, entity.itemSeenOpacity.toLong())
                val _tmpItemSeenBorderColor: String? = entity.itemSeenBorderColor
                if (_tmpItemSeenBorderColor == null) {
                    statement.bindNull(17)
                } else {
                    statement.bindString(17, _tmpItemSeenBorderColor)
                }
                statement.bindLong(18, entity.itemSeenBorderWidth.toLong())
                val _tmp_10: Int = if (entity.itemMarkAsSeen) 1 else 0
                statement.bindLong(19, _tmp_10.toLong())
                val _tmpItemLiveLabel: String? = entity.itemLiveLabel
                if (_tmpItemLiveLabel == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindString(20, _tmpItemLiveLabel)
                }
                val _tmpItemLiveBackground: String? = entity.itemLiveBackground
                if (_tmpItemLiveBackground == null) {
                    statement.bindNull(21)
                } else {
                    statement.bindString(21, _tmpItemLiveBackground)
                }
                val _tmpItemLiveColor: String? = entity.itemLiveColor
                if (_tmpItemLiveColor == null) {
                    statement.bindNull(22)
                } else {
                    statement.bindString(22, _tmpItemLiveColor)
                }
                statement.bindLong(23, entity.itemLiveLabelSize.toLong())
                statement.bindLong(24, entity.itemLiveBorderWidth.toLong())
                val _tmpItemLiveBorderColor: String? = entity.itemLiveBorderColor
                if (_tmpItemLiveBorderColor == null) {
                    statement.bindNull(25)
                } else {
                    statement.bindString(25, _tmpItemLiveBorderColor)
                }
                val _tmpItemLiveLabelPosition: Int = entity.itemLiveLabelPosition
                val _tmp_11: String? = if (_tmpItemLiveLabelPosition != 0) (if (_tmpItemLiveLabelPosition == 1) "IN" else "OUT").lowercase(Locale.ROOT) else null
                if (_tmp_11 == null) {
                    statement.bindNull(26)
                } else {
                    statement.bindString(26, _tmp_11)
                }
                val _tmp_12: Int = if (entity.itemNewLabelShow) 1 else 0
                statement.bindLong(27, _tmp_12.toLong())
                val _tmpItemNewLabel: String? = entity.itemNewLabel
                if (_tmpItemNewLabel == null) {
                    statement.bindNull(28)
                } else {
                    statement.bindString(28, _tmpItemNewLabel)
                }
                val _tmpItemNewBackground: String? = entity.itemNewBackground
                if (_tmpItemNewBackground == null) {
                    statement.bindNull(29)
                } else {
                    statement.bindString(29, _tmpItemNewBackground)
                }
                val _tmpItemNewColor: String? = entity.itemNewColor
                if (_tmpItemNewColor == null) {
                    statement.bindNull(30)
                } else {
                    statement.bindString(30, _tmpItemNewColor)
                }
                val _tmpItemNewLabelPosition: Int = entity.itemNewLabelPosition
                // Same mapping as the live label position: 0 gives NULL, 1 gives "in", and
                // anything else, such as 2, gives "out".
                val _tmp_13: String? = if (_tmpItemNewLabelPosition != 0) {
                    val _rawValue: String = if (_tmpItemNewLabelPosition == 1) "IN" else "OUT"
                    _rawValue.lowercase(Locale.ROOT)
                } else {
                    null
                }
                if (_tmp_13 == null) {
                    statement.bindNull(31)
                } else {
                    statement.bindString(31, _tmp_13)
                }
                statement.bindLong(32, entity.itemNewLabelSize.toLong())
                statement.bindLong(33, entity.borderRadius.toLong())
                statement.bindLong(34, entity.borderWidth.toLong())
                val _tmpBorderColor: String? = entity.borderColor
                if (_tmpBorderColor == null) {
                    statement.bindNull(35)
                } else {
                    statement.bindString(35, _tmpBorderColor)
                }
                val _tmpTitle: String? = entity.title
                if (_tmpTitle == null) {
                    statement.bindNull(36)
                } else {
                    statement.bindString(36, _tmpTitle)
                }
                val _tmp_14: Int = if (entity.showTitle) 1 else 0
                statement.bindLong(37, _tmp_14.toLong())
                statement.bindLong(38, entity.titleSize.toLong())
                val _tmpTitleColor: String? = entity.titleColor
                if (_tmpTitleColor == null) {
                    statement.bindNull(39)
                } else {
                    statement.bindString(39, _tmpTitleColor)
                }
                val _tmpStoryTextPosition: Int = entity.storyTextPosition
                // 0 stores NULL; 2 stores "inline", 3 stores "outside_right", and any other code,
                // including 1, stores "undefined".
                val _tmp_15: String? = if (_tmpStoryTextPosition != 0) {
                    val _rawValue_1: String = when (_tmpStoryTextPosition) {
                        2 -> "inline"

                        3 -> "outside_right"

                        else -> "undefined"
                    }
                    _rawValue_1.lowercase(Locale.ROOT)
                } else {
                    null
                }
                if (_tmp_15 == null) {
                    statement.bindNull(40)
                } else {
                    statement.bindString(40, _tmp_15)
                }
                statement.bindLong(41, entity.verticalSpacing.toLong())
                statement.bindLong(42, entity.horizontalSpacing.toLong())
                statement.bindLong(43, entity.itemsGap.toLong())
                statement.bindLong(44, entity.headerBorderSize.toLong())
                val _tmpHeaderBorderColor: String? = entity.headerBorderColor
                if (_tmpHeaderBorderColor == null) {
                    statement.bindNull(45)
                } else {
                    statement.bindString(45, _tmpHeaderBorderColor)
                }
                val _tmpHeaderAlign: Int = entity.headerAlign
                // Header alignment is never NULL: 1 gives "left", 2 gives "right", and 0 or any
                // other code gives "center". These codes differ from itemTextAlign, where 2 means
                // "start" rather than "right".
                val _tmp_16: String = when (_tmpHeaderAlign) {
                    1 -> "left"

                    2 -> "right"

                    else -> "center"
                }
                statement.bindString(46, _tmp_16)
                val _tmpModalBackground: String? = entity.modalBackground
                if (_tmpModalBackground == null) {
                    statement.bindNull(47)
                } else {
                    statement.bindString(47, _tmpModalBackground)
                }
                statement.bindLong(48, entity.modalBtnWidth.toLong())
                statement.bindLong(49, entity.modalBtnHeight.toLong())
                val _tmpModalBtnBackground: String? = entity.modalBtnBackground
                if (_tmpModalBtnBackground == null) {
                    statement.bindNull(50)
                } else {
                    statement.bindString(50, _tmpModalBtnBackground)
                }
                // Position 51 is the last placeholder of the configurations query, so adding a
                // column means extending the column list in createQuery and this branch in the
                // same order.
                val _tmpModalBtnFill: String? = entity.modalBtnFill
                if (_tmpModalBtnFill == null) {
                    statement.bindNull(51)
                } else {
                    statement.bindString(51, _tmpModalBtnFill)
                }
            }

            else -> {
                // Any kind other than 0 or 1 lands here, so the entity must be an AdsConfigEntity
                // or the cast throws ClassCastException.
                entity as AdsConfigEntity
                statement.bindLong(1, entity.widgetId.toLong())
                // A null provider is stored as NULL rather than text.
                val _tmpProvider: AdProvider? = entity.provider
                if (_tmpProvider == null) {
                    statement.bindNull(2)
                } else {
                    // Each listed provider is stored as text equal to its constant's name; any
                    // other value throws IllegalArgumentException before position 2 is bound.
                    val _tmp_17: String = when (_tmpProvider) {
                        AdProvider.STORIFYME -> "STORIFYME"

                        AdProvider.ADMANAGER -> "ADMANAGER"

                        AdProvider.ADSENSE -> "ADSENSE"

                        AdProvider.CUSTOM -> "CUSTOM"

                        else -> throw IllegalArgumentException("Can't convert enum to string, unknown enum value: $_tmpProvider")
                    }
                    statement.bindString(2, _tmp_17)
                }
                // startAdsAt, frequency and maxCount are bound as integers without range checks,
                // so zero or negative values are stored as given.
                statement.bindLong(3, entity.startAdsAt.toLong())
                statement.bindLong(4, entity.frequency.toLong())
                statement.bindLong(5, entity.maxCount.toLong())
                // enabled and allowAdSkip follow the same 1 or 0 rule as the Boolean columns of
                // the other tables.
                val _tmp_18: Int = if (entity.enabled) 1 else 0
                statement.bindLong(6, _tmp_18.toLong())
                val _tmpAdLabel: String? = entity.adLabel
                if (_tmpAdLabel == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindString(7, _tmpAdLabel)
                }
                val _tmpAdLabelBackground: String? = entity.adLabelBackground
                if (_tmpAdLabelBackground == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindString(8, _tmpAdLabelBackground)
                }
                val _tmpAdLabelColor: String? = entity.adLabelColor
                if (_tmpAdLabelColor == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindString(9, _tmpAdLabelColor)
                }
                val _tmp_19: Int = if (entity.allowAdSkip) 1 else 0
                statement.bindLong(10, _tmp_19.toLong())
                // minAutoAdvance and adLabelFontSize are non-null Ints, unlike the nullable label
                // texts bound around them.
                statement.bindLong(11, entity.minAutoAdvance.toLong())
                statement.bindLong(12, entity.adLabelFontSize.toLong())
                // Position 13 is the final adConfigs placeholder, matching the 13 columns in
                // createQuery.
                val _tmpAdUnitPath: String? = entity.adUnitPath
                if (_tmpAdUnitPath == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindString(13, _tmpAdUnitPath)
                }
            }
        }
    }
}
