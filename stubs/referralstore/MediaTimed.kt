// Stand-in for Media3's TTML node, region and span types (mediatimed copy), used only by kind 4 of the merged class
// app.share.ReferralStore: a node keeps its event times, images and texts, and hands them out for a given time.
package mediatimed

import android.text.SpannableStringBuilder
import android.util.Pair
import mediacue.MediaCueBuilder

open class TimedNode(@JvmField val regionId: String, private val times: List<Long>) {
    val images = ArrayList<kotlin.Pair<Long, Pair<String, String>>>()
    val texts = ArrayList<Triple<Long, String, String>>()

    /**
     * This ignores includeChildren because the node has no children, whereas Media3's TtmlNode
     * also adds its child nodes' event times.
     */
    fun collectTimes(out: Set<Long?>, includeChildren: Boolean) {
        (out as MutableSet<Long?>).addAll(times)
    }

    fun collectImages(timeUs: Long, regionId: String, out: MutableList<Pair<String, String>>) {
        images.filter { it.first <= timeUs }.forEach { out.add(it.second) }
    }

    fun collectText(timeUs: Long, descendsPNode: Boolean, regionId: String, out: MutableMap<String, MediaCueBuilder>) {
        for ((start, region, text) in texts) {
            if (start <= timeUs) out.getOrPut(region) { MediaCueBuilder() }.text = SpannableStringBuilder(text)
        }
    }

    /**
     * The body is empty here, whereas Media3's TtmlNode applies the matching styles to the region
     * texts.
     */
    fun applyStyles(timeUs: Long, styles: Map<String, Any?>, regions: Map<String, TimedRegion>, regionId: String, texts: Map<String, MediaCueBuilder>) {}
}

class TimedRegion(
    @JvmField val line: Float,
    @JvmField val lineType: Int,
    @JvmField val lineAnchor: Int,
    @JvmField val position: Float,
    @JvmField val width: Float,
    @JvmField val height: Float,
    @JvmField val textSize: Float,
    @JvmField val textSizeType: Int,
    @JvmField val verticalType: Int
)

class TimedSpan
