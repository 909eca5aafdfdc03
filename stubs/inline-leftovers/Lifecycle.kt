// Plain stand-ins for obfuscated androidx.lifecycle pieces used by DeferredValue kind 2 (nothing creates it):
// g0 = an owner, X_2.f(owner) = the value built for it.
package androidx.lifecycle

interface g0

object X_2 {
    @JvmStatic
    fun f(owner: g0): Any = owner
}
