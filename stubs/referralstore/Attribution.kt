// Stand-in for Branch's consumer-protection attribution level parser, used only by kind 8 of the merged class
// app.share.ReferralStore: FULL 0, REDUCED 1, MINIMAL 2, NONE 3.
package attribution

object AttributionLevel {
    fun parse(level: String): Int = listOf("FULL", "REDUCED", "MINIMAL", "NONE").indexOf(level).let { if (it < 0) 0 else it }
}
