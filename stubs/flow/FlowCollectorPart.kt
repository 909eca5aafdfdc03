// Stand-in for the unknown library's flow collector built around a request (named ui.RoundedOutlineProvider by
// the merged fragment coroutines.AdsLoadCoroutine; not the project's app.slider.RoundedOutlineProvider).
package ui

import kotlinx.coroutines.flow.FlowCollector
import requests.ResumeCoroutine

class RoundedOutlineProvider(private val request: ResumeCoroutine, private val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        request.received.add(value)
    }
}
