/*
 * The host app builds this up, then it is turned into a query string or passed between components
 * as a Parcel. writeToParcel writes segments, params, direction, language and languageParams in
 * that order. The private constructor reads them back in the same order, so both must change
 * together.
 */
package app.params

import android.os.Parcel
import android.os.Parcelable
import app.options.WidgetDirection
import java.net.URLEncoder

/**
 * Widget request options: segments, extra query parameters, direction and language.
 */
class QueryParams() : Parcelable {
    val segments = Segments()
    /**
     * Insertion-ordered, so the query string keeps the order in which keys were added.
     */
    val params = LinkedHashMap<String, String>()
    var direction: WidgetDirection? = null
    var language: String? = null
    val languageParams = LinkedHashMap<String, String>()

    class Segments {
        val names = ArrayList<String>()
    }

    /**
     * "key=value" pairs joined by "&" (no leading "?"): params, languageParams, then the segment
     * names as one comma-separated "segments" value when there are any.
     */
    fun toQueryString(): String {
        val pairs = LinkedHashMap<String, String>(params)
        // A key present in both maps keeps its position from params but takes the languageParams
        // value.
        pairs.putAll(languageParams)
        if (segments.names.isNotEmpty()) {
            // This overrides any "segments" key from the maps; with no names, such a key passes
            // through unchanged.
            pairs["segments"] = segments.names.joinToString(",")
        }
        // Only values are URL-encoded, in form style. For example, params {q: "a b"} with segments
        // [x, y] gives "q=a+b&segments=x%2Cy". Keys go out as given.
        return pairs.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
    }

    private constructor(parcel: Parcel) : this() {
        parcel.createStringArrayList()?.let { segments.names.addAll(it) }
        readMap(parcel, params)
        // The enum is stored by name and rebuilt with valueOf; null stays null.
        direction = parcel.readString()?.let { WidgetDirection.valueOf(it) }
        language = parcel.readString()
        readMap(parcel, languageParams)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(segments.names)
        writeMap(parcel, params)
        parcel.writeString(direction?.name)
        parcel.writeString(language)
        writeMap(parcel, languageParams)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<QueryParams> {
            override fun createFromParcel(parcel: Parcel) = QueryParams(parcel)
            override fun newArray(size: Int) = arrayOfNulls<QueryParams>(size)
        }

        private fun writeMap(parcel: Parcel, map: Map<String, String>) {
            // The size is written first, so readMap knows how many key/value pairs follow.
            parcel.writeInt(map.size)
            map.forEach { (k, v) ->
                parcel.writeString(k)
                parcel.writeString(v)
            }
        }

        private fun readMap(parcel: Parcel, map: MutableMap<String, String>) {
            // Adds into the given map. The non-null assertions hold because writeMap only writes
            // the non-null Strings of a Map<String, String>.
            repeat(parcel.readInt()) { map[parcel.readString()!!] = parcel.readString()!! }
        }
    }
}
