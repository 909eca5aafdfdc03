// Stand-in for androidx.datastore's SingleProcessDataStore (named FileStore here) and its Final state (DataError),
// used only by kind 3 of the merged callback app.measurement.MeasurementCallback: the store's file, its published
// state and the process-wide set of files in use.
package app.story.db

import java.io.File

class DataError(val finalException: Throwable)

class FileStore(private val produceFile: () -> File) {
    val state = State()

    fun resolveFile(): File = produceFile()

    class State {
        @Volatile
        var value: Any? = null
            private set

        fun publish(newValue: Any?) {
            value = newValue
        }
    }

    companion object {
        val activeFiles = HashSet<String>()
        val activeFilesLock = Any()
    }
}
