// Stand-in for Lottie's FontAssetManager internals (the MutablePair font key and its warning logger), used only by
// kind 0 of the merged class app.share.ReferralStore.
package fontassets

class FontKey {
    var first: String? = null
    var second: String? = null
}
