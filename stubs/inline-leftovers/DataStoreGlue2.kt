// Plain stand-ins (see DataStoreGlue.kt): U6.n_2 wraps an f0.h_2.
package U6

class n_2(val a: f0.h_2)
