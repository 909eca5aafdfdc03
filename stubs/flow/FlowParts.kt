// Stand-ins for the unknown library's request continuation and flow collector that the merged fragment
// coroutines.AdsLoadCoroutine names (requests.ResumeCoroutine, ui.RoundedOutlineProvider kind 2).
// Nothing in the program runs that fragment; the collector hands each value to the request.
package requests

class ResumeCoroutine {
    val received = ArrayList<Any?>()
}
