// Stand-in for androidx.datastore's Context.dataStoreFile(name), called by the merged fragment app.storage.DataStoreDelegate.
package app.storage

import android.content.Context
import java.io.File

fun Context.dataStoreFile(fileName: String): File = File(applicationContext.filesDir, "datastore/$fileName")
