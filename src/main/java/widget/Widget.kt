/*
 * Holds a widget's settings as an immutable Parcelable value, with field-by-field equality,
 * hashing, a readable string form and a parcel layout. equals compares all 25 constructor
 * properties, and hashCode mixes the same 25. writeToParcel writes the fields in a fixed order and
 * puts a 0 or 1 flag before each optional or int-coded value. Anything that reads the parcel back
 * must follow that order.
 */
package widget

import android.os.Parcel
import android.os.Parcelable
import common.HashUtil
import common.AppContainer
import app.util.UrlBuilder
import app.util.BehaviourMapper
import java.util.Date

class Widget(
    val id: Long,
    val name: String,
    val accountId: String,
    val published: Boolean,
    val type: Int,
    val experienceType: Int,
    val autoplay: Boolean,
    val autoplayDelay: Int,
    val arrowStyle: String?,
    val configuration: AppConfiguration?,
    val showTitle: Boolean,
    val widgetTitle: String?,
    val planName: String?,
    val openLinksInModal: Boolean,
    val openLinksInModalDesktop: Boolean,
    val backgroundColor: String?,
    val defaultDirection: String?,
    val skipBookend: Boolean,
    val updatedAt: Date?,
    val itemEffect: String?,
    val textPosition: String?,
    val additionalProps: ArrayList<String>,
    val altCdnUrls: Map<String, String>?,
    val gridColumnsCount: Int?,
    val adsConfig: AdConfig?
) : Parcelable {

    /**
     * Compares each property with ==, so nullable fields match when both are null, additionalProps
     * matches element by element in order, and altCdnUrls matches by its entries.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Widget) return false

        return this.id == other.id &&
                this.name == other.name &&
                this.accountId == other.accountId &&
                this.published == other.published &&
                this.type == other.type &&
                this.experienceType == other.experienceType &&
                this.autoplay == other.autoplay &&
                this.autoplayDelay == other.autoplayDelay &&
                this.arrowStyle == other.arrowStyle &&
                this.configuration == other.configuration &&
                this.showTitle == other.showTitle &&
                this.widgetTitle == other.widgetTitle &&
                this.planName == other.planName &&
                this.openLinksInModal == other.openLinksInModal &&
                this.openLinksInModalDesktop == other.openLinksInModalDesktop &&
                this.backgroundColor == other.backgroundColor &&
                this.defaultDirection == other.defaultDirection &&
                this.skipBookend == other.skipBookend &&
                this.updatedAt == other.updatedAt &&
                this.itemEffect == other.itemEffect &&
                this.textPosition == other.textPosition &&
                this.additionalProps == other.additionalProps &&
                this.altCdnUrls == other.altCdnUrls &&
                this.gridColumnsCount == other.gridColumnsCount &&
                this.adsConfig == other.adsConfig
    }

    override fun hashCode(): Int {
        // Starts from id's hash times 31, then folds in name and then accountId with
        // HashUtil.hashString. Each later step adds one field and multiplies by 31, except the
        // autoplayDelay step and the final adsConfig step.
        var result = HashUtil.hashString(HashUtil.hashString(id.hashCode() * 31, name), accountId)
        result = (result + if (published) 1 else 0) * 31
        // Type 0 contributes 0 and any other type contributes its BehaviourMapper.ordinal. For
        // example, with running value r and type 0, this step gives (r + 0) * 31 = 31r.
        result = (result + if (type == 0) 0 else BehaviourMapper.ordinal(type)) * 31
        result = (result + if (experienceType == 0) 0 else BehaviourMapper.ordinal(experienceType)) * 31
        result = (result + if (autoplay) 1 else 0) * 31
        // autoplayDelay is mixed through AppContainer.hashInt together with the running result,
        // and no separate multiply by 31 follows.
        result = AppContainer.hashInt(autoplayDelay, result)
        result = (result + (arrowStyle?.hashCode() ?: 0)) * 31
        result = (result + (configuration?.hashCode() ?: 0)) * 31
        result = (result + if (showTitle) 1 else 0) * 31
        result = (result + (widgetTitle?.hashCode() ?: 0)) * 31
        result = (result + (planName?.hashCode() ?: 0)) * 31
        result = (result + if (openLinksInModal) 1 else 0) * 31
        result = (result + if (openLinksInModalDesktop) 1 else 0) * 31
        result = (result + (backgroundColor?.hashCode() ?: 0)) * 31
        result = (result + (defaultDirection?.hashCode() ?: 0)) * 31
        result = (result + if (skipBookend) 1 else 0) * 31
        result = (result + (updatedAt?.hashCode() ?: 0)) * 31
        result = (result + (itemEffect?.hashCode() ?: 0)) * 31
        result = (result + (textPosition?.hashCode() ?: 0)) * 31
        // The operands are in the other order, but it is the same add-then-multiply step, and the
        // list's hash depends on the order of its elements.
        result = (additionalProps.hashCode() + result) * 31
        result = (result + (altCdnUrls?.hashCode() ?: 0)) * 31
        result = (result + (gridColumnsCount?.hashCode() ?: 0)) * 31
        // The last step adds adsConfig's hash without multiplying, so a null adsConfig leaves the
        // accumulated value unchanged.
        return result + (adsConfig?.hashCode() ?: 0)
    }

    /**
     * type and experienceType are printed as names from UrlBuilder rather than as raw ints, 0
     * included, unlike hashCode and writeToParcel, which handle 0 separately.
     */
    override fun toString() = "Widget(" +
            "id=$id, name=$name, accountId=$accountId, published=$published, type=${UrlBuilder.typeName(type)}, " +
            "experienceType=${UrlBuilder.experienceTypeName(experienceType)}, autoplay=$autoplay, " +
            "autoplayDelay=$autoplayDelay, arrowStyle=$arrowStyle, configuration=$configuration, " +
            "showTitle=$showTitle, widgetTitle=$widgetTitle, planName=$planName, " +
            "openLinksInModal=$openLinksInModal, openLinksInModalDesktop=$openLinksInModalDesktop, " +
            "backgroundColor=$backgroundColor, defaultDirection=$defaultDirection, skipBookend=$skipBookend, " +
            "updatedAt=$updatedAt, itemEffect=$itemEffect, textPosition=$textPosition, " +
            "additionalProps=$additionalProps, altCdnUrls=$altCdnUrls, gridColumnsCount=$gridColumnsCount, " +
            "adsConfig=$adsConfig)"

    override fun describeContents() = 0

    /**
     * The order of writes here is the parcel format. Adding, removing or reordering a write shifts
     * every later field for the reader, so any change must be matched wherever a Widget is read
     * back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(accountId)
        parcel.writeInt(if (published) 1 else 0)
        // Type 0 is written as a lone 0 flag. Any other type writes flag 1 and then its UrlBuilder
        // name instead of the int, so the reader has to turn the name back into an int.
        if (type == 0) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(UrlBuilder.typeName(type))
        }
        if (experienceType == 0) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(UrlBuilder.experienceTypeName(experienceType))
        }
        parcel.writeInt(if (autoplay) 1 else 0)
        parcel.writeInt(autoplayDelay)
        parcel.writeString(arrowStyle)
        // The nested configuration is written inline after its presence flag and uses the same
        // parcel and flags.
        if (configuration == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            configuration.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (showTitle) 1 else 0)
        parcel.writeString(widgetTitle)
        parcel.writeString(planName)
        parcel.writeInt(if (openLinksInModal) 1 else 0)
        parcel.writeInt(if (openLinksInModalDesktop) 1 else 0)
        parcel.writeString(backgroundColor)
        parcel.writeString(defaultDirection)
        parcel.writeInt(if (skipBookend) 1 else 0)
        // writeSerializable accepts null, so updatedAt needs no presence flag, just as the
        // nullable strings go through writeString without one.
        parcel.writeSerializable(updatedAt)
        parcel.writeString(itemEffect)
        parcel.writeString(textPosition)
        parcel.writeStringList(additionalProps)
        if (altCdnUrls == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The map is written as flag 1, the entry count, then each key and value in iteration
            // order. For example, two entries write 1, 2, k1, v1, k2, v2.
            parcel.writeInt(altCdnUrls.size)
            altCdnUrls.forEach { (k, v) ->
                parcel.writeString(k)
                parcel.writeString(v)
            }
        }
        // writeInt cannot carry null, so a flag comes first. For example, null writes just 0,
        // while 3 writes 1 and then 3.
        if (gridColumnsCount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(gridColumnsCount)
        }
        if (adsConfig == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            adsConfig.writeToParcel(parcel, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Widget> = ModelParcelCreator(7)
    }
}
