// Plain stand-in for androidx.datastore's SingleProcessDataStore as DeferredValue's kind 4 (its file check) reads it:
// the file producer, and the process-wide set of files in use with its lock. Nothing in the app creates that kind.
package androidx.datastore.core

class SingleProcessDataStore(val produceFile: () -> Any) {
    companion object {
        @JvmField
        val activeFiles: MutableSet<String> = LinkedHashSet()

        @JvmField
        val activeFilesLock = Any()
    }
}
