// Plain stand-in for an obfuscated DataStore piece that DeferredValue's kind 1 is built from (nothing in the app
// creates that kind): f0.h_2, wrapped by U6.n_2 (in DataStoreGlue2.kt).
package f0

class h_2
