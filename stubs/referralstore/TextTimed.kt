// Stand-in for Media3's TTML node, region and span types (texttimed copy), used only by kind 10 of the merged class
// app.share.ReferralStore: a node keeps its event times, images and texts, and hands them out for a given time.
package texttimed

import android.text.SpannableStringBuilder
import android.util.Pair
import textsub.TextCueBuilder

class TextNode(@JvmField val regionId: String, private val times: List<Long>) {
    val images = ArrayList<kotlin.Pair<Long, Pair<String, String>>>()
    val texts = ArrayList<Triple<Long, String, String>>()

    fun collectTimes(out: Set<Long?>, includeChildren: Boolean) {
        (out as MutableSet<Long?>).addAll(times)
    }

    fun collectImages(timeUs: Long, regionId: String, out: MutableList<Pair<String, String>>) {
        images.filter { it.first <= timeUs }.forEach { out.add(it.second) }
    }

    fun collectText(timeUs: Long, descendsPNode: Boolean, regionId: String, out: MutableMap<String, TextCueBuilder>) {
        for ((start, region, text) in texts) {
            if (start <= timeUs) out.getOrPut(region) { TextCueBuilder() }.text = SpannableStringBuilder(text)
        }
    }

    fun applyStyles(timeUs: Long, styles: Map<String, Any?>, regions: Map<String, TextRegion>, regionId: String, texts: Map<String, TextCueBuilder>) {}
}

class TextRegion(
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

class TextSpan
