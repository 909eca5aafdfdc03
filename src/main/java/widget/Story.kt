/*
 * Defines the backend story model and the ad list wrapper. Story parcels its nineteen constructor
 * values in order through writeFields and FieldsCreator. storyType is a var in the constructor, so
 * setting adType also changes the item's equals and hashCode.
 */
package widget

import android.os.Parcel
import android.os.Parcelable
import app.ads.AdType
import java.util.Date

/**
 * A story or ad item as the backend sends it (StoryEntity without the cache columns).
 */
data class Story(
    val id: Long,
    val tags: List<String>,
    val handle: String?,
    val name: String?,
    val url: String?,
    val live: Boolean?,
    val originalPoster: String?,
    val resizedPoster: String?,
    val thumbnail: String?,
    val posterPortrait: String?,
    val posterLandscape: String?,
    val posterSquare: String?,
    val content: String?,
    val deeplink: String?,
    val published: Boolean?,
    val publishedAt: Date?,
    val updatedAt: Date?,
    var storyType: AdType?,
    val position: Int?
) : Parcelable {
    /**
     * FetchAdsFlow's name of [storyType].
     */
    var adType: AdType?
        get() = storyType
        set(value) { storyType = value }

    override fun describeContents() = 0
    /**
     * tags is written as a List and the Dates as Serializables. The order must stay that of the
     * constructor, because they are read back by position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeFields(
        listOf(
            id, tags, handle, name, url, live, originalPoster, resizedPoster, thumbnail, posterPortrait,
            posterLandscape, posterSquare, content, deeplink, published, publishedAt, updatedAt, storyType, position
        )
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Story> = FieldsCreator(Story::class.java)
    }
}

/**
 * The ad items loaded for a widget (FetchAdsFlow's success value, StoriesView.adsConfig).
 */
class AdItemList(val ads: List<Story>)
