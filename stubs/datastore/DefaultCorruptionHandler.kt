// Stand-in for androidx.datastore's default corruption handler, used by the merged fragment app.storage.DataStoreDelegate.
package app.support

import app.adapter.SuspendAdapter

class DefaultCorruptionHandler(val kind: Int) : SuspendAdapter()
