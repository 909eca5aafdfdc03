// Stand-in for androidx.datastore's single-process store and its migration initializer, named app.datastore.* by the
// merged fragment app.storage.DataStoreDelegate (a copy of the preferencesDataStore delegate). Nothing in the program
// creates that delegate; the store keeps what it was built from.
package app.datastore

import app.adapter.SuspendAdapter
import kotlinx.coroutines.CoroutineScope

class MigrationInitializer(val migrations: List<*>, val onComplete: (() -> Unit)?)

class DataStore(
    val produceFile: () -> Any?,
    val initializers: List<MigrationInitializer>,
    val corruptionHandler: SuspendAdapter,
    val scope: CoroutineScope
)
