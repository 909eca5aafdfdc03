// Stand-in for Media3's Subtitle interface (mediasub copy), implemented by kinds 4/10 of the merged class
// app.share.ReferralStore (TtmlSubtitle).
package mediasub

interface Subtitle {
    fun getEventTime(i: Int): Long
    fun getCues(timeUs: Long): List<Any?>
    fun getNextEventTimeIndex(j: Long): Int
    fun getEventTimeCount(): Int
}
