// Stand-in for Media3's cue list that the merged fragment app.sync.ProviderAdapter.marshallBundle turns into bundles.
package app.collect

class BundleCollection : ArrayList<Any?>()
