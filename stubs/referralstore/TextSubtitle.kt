// Stand-in for Media3's Subtitle interface (textsub copy), implemented by kinds 4/10 of the merged class
// app.share.ReferralStore (TtmlSubtitle).
package textsub

interface CueSubtitle {
    fun getEventTime(i: Int): Long
    fun getCues(timeUs: Long): List<Any?>
    fun getNextEventTimeIndex(j: Long): Int
    fun getEventTimeCount(): Int
}
