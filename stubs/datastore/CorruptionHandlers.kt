// Stand-in for androidx.datastore's corruption handler, named app.adapter.SuspendAdapter by the merged fragment
// app.storage.DataStoreDelegate; the default one (app.support.DefaultCorruptionHandler) rethrows the corruption.
package app.adapter

open class SuspendAdapter {
    open suspend fun handleCorruption(error: Exception): Any? = throw error
}
