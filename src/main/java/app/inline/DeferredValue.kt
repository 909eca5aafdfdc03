/*
 * Builds one of several values lazily when invoked, choosing the computation by kind and casting
 * target to the type that branch needs. A target of the wrong type fails with a
 * ClassCastException. The branches cover inflating the inline property layout, a cache directory
 * file, DataStore file checks and a version number packed into a BigInteger.
 */
package app.inline

import android.content.Context
import android.view.LayoutInflater
import androidx.datastore.core.SingleProcessDataStore
import androidx.lifecycle.g0
import androidx.window.core.Version
import render.CampaignViewRenderer
import java.io.File
import java.math.BigInteger

/**
 * Produces a value on demand; [kind] selects what is built from [target].
 */
internal class DeferredValue(
    val target: Any?,
    val kind: Int
) : () -> Any? {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val host = target as CampaignViewRenderer
                val inflater = LayoutInflater.from(host.parent.context)
                host.config.id.contains("2341ifb0")
                // Inflated with the parent supplying layout params, but not attached to it because
                // attachToRoot is false.
                inflater?.inflate(R.layout.inline_property_view, host.parent, false)
            }
            1 -> U6.n_2(target as f0.h_2)
            2 -> androidx.lifecycle.X_2.f(target as g0)
            3 -> File((target as Context).cacheDir, "calbedex_me_image_cache")
            4 -> {
                val file = (target as SingleProcessDataStore).produceFile.invoke()
                val absolutePath = file.absolutePath
                // The active-files set is shared by every SingleProcessDataStore, so the check and
                // the add both happen under its lock. Registering the same absolute path a second
                // time throws instead of returning the file.
                synchronized(SingleProcessDataStore.activeFilesLock) {
                    val activeFiles = SingleProcessDataStore.activeFiles
                    if (activeFiles.contains(absolutePath)) {
                        val message = "There are multiple DataStores active for the same file: $file" +
                                ". You should either maintain your DataStore as a singleton or confirm that there is no two DataStore's active on the same file (by confirming that the scope is cancelled)."
                        throw IllegalStateException(message)
                    }
                    activeFiles.add(absolutePath)
                }
                file
            }
            5 -> {
                val file = (target as () -> Any?).invoke() as File
                // Only a file whose extension is exactly preferences_pb passes. For example,
                // settings.preferences_pb is returned and settings.pb throws.
                if (file.extension != "preferences_pb") {
                    val message = "File extension for file: $file" +
                            " does not match required extension for Preferences file: preferences_pb"
                    throw IllegalStateException(message)
                }
                file
            }
            else -> {
                // Packs three fields, 32 bits each: major=1, minor=2, patch=3 gives (1 shl 64) or (2 shl 32)
                // or 3.
                val version = target as Version
                BigInteger.valueOf(version.major.toLong()).shiftLeft(32).or(BigInteger.valueOf(version.minor.toLong())).shiftLeft(32)
                    .or(BigInteger.valueOf(version.patch.toLong()))
            }
        }
    }
}
