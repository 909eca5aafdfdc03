// Plain stand-in for androidx.window's Version (major, minor, patch), whose packed BigInteger DeferredValue's last
// kind builds (nothing in the app creates that kind).
package androidx.window.core

class Version(val major: Int, val minor: Int, val patch: Int)
