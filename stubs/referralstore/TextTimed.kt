// Stand-in for Media3's TTML node, region and span types (texttimed copy), used only by kind 10 of the merged class
// app.share.ReferralStore: the mediatimed copy's types (the node a class of its own, as the kind 4 and kind 10
// constructors take one each).
package texttimed

class TextNode(regionId: String, times: List<Long>) : mediatimed.TimedNode(regionId, times)

typealias TextRegion = mediatimed.TimedRegion
typealias TextSpan = mediatimed.TimedSpan
