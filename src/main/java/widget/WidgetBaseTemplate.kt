/*
 * Holds a base widget template's mode, script URL, last hash and hasNext flag as a Parcelable data
 * class. hashCode is overridden while equals remains the generated one, and writeToParcel writes
 * the four fields in declaration order for the CREATOR backed by ModelParcelCreator(8).
 */
package widget

import android.os.Parcel
import android.os.Parcelable
import common.HashUtil

data class WidgetBaseTemplate(
    val mode: String,
    val baseWidgetJsUrl: String,
    val baseTemplateLastHash: String,
    val hasNext: Boolean
) : Parcelable {

    /**
     * This replaces the generated data-class hash. The three strings are folded with
     * HashUtil.hashString, then hasNext adds 1 or 0.
     */
    override fun hashCode(): Int {
        val result = HashUtil.hashString(HashUtil.hashString(mode.hashCode() * 31, baseWidgetJsUrl), baseTemplateLastHash)
        return result + if (hasNext) 1 else 0
    }

    /**
     * All four fields are non-null, so plain writeString calls and a 0 or 1 int are enough, with
     * no presence flags.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mode)
        parcel.writeString(baseWidgetJsUrl)
        parcel.writeString(baseTemplateLastHash)
        parcel.writeInt(if (hasNext) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WidgetBaseTemplate> = ModelParcelCreator(8)
    }
}
