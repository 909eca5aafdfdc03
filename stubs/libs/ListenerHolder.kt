// Stand-in for the unknown library's listener holder, used by kind 0 of the merged fragment R.DispatchTask.
package v4

class Holder(@JvmField var listener: Any?)
