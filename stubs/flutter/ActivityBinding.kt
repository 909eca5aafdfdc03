// Stand-in for the Flutter engine's ActivityPluginBinding implementation, named o.e1_2 as the plugin casts it:
// holds the host activity ([a]).
package o

import android.app.Activity
import m8.b_2

class e1_2(@JvmField val a: Activity) : b_2
