// Plain stand-in (see DataStoreGlue.kt): m2.h_2 is a version (a, b, c).
package m2

class h_2(val a: Int, val b: Int, val c: Int)
