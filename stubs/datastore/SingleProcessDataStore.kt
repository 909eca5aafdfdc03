// Plain stand-in for androidx.datastore's SingleProcessDataStore and its Final state, as two merged fragments read
// them: DeferredValue's kind 4 (its file check) and MeasurementCallback's kind 3 (its completion handler). It holds
// the file producer, the published state, and the process-wide set of files in use with its lock. Nothing in the
// app creates a store.
package androidx.datastore.core

import java.io.File

class Final(val finalException: Throwable)

class SingleProcessDataStore(val produceFile: () -> File) {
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
        @JvmField
        val activeFiles: MutableSet<String> = LinkedHashSet()

        @JvmField
        val activeFilesLock = Any()
    }
}
