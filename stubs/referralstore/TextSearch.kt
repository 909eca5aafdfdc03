// Stand-in for Media3's Util.binarySearchCeil (searchutil copy), used only by kind 10 of the merged class
// app.share.ReferralStore: the same helper as the mediautil copy.
package searchutil

typealias SearchUtil = mediautil.MediaUtil
