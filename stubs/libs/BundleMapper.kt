// Stand-in for Media3's cue-to-Bundle function, used by the merged fragment app.sync.ProviderAdapter.marshallBundle:
// a Bundle stays as it is, any other item is kept as its text under "text".
package app.bundle

import android.os.Bundle

class BundleMapper(val kind: Int) {
    fun apply(item: Any?): Any = item as? Bundle ?: Bundle().apply { putString("text", item?.toString()) }
}
