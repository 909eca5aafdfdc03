// Plain stand-ins for the obfuscated DataStore/lifecycle pieces DeferredValue's kinds 1, 2, 4 and 6 are built from
// (nothing in the app creates those kinds): f0.E_2 = a single-process store (file producer, active files, lock),
// f0.h_2 = a store handle (its wrapper U6.n_2 and the version m2.h_2 are in DataStoreGlue2.kt and Version.kt).
package f0

class E_2(val a: () -> Any) {
    companion object {
        @JvmField
        val i: MutableSet<String> = LinkedHashSet()

        @JvmField
        val j_2 = Any()
    }
}

class h_2
