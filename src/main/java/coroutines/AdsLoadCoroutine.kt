/*
 * Collects the flow into a RoundedOutlineProvider built from the request and the value 2,
 * suspending until collection ends.
 */
package coroutines

import kotlinx.coroutines.flow.Flow
import requests.ResumeCoroutine
import ui.RoundedOutlineProvider

class AdsLoadCoroutine(
    private val flow: Flow<*>,
    private val request: ResumeCoroutine
) {
    suspend operator fun invoke() {
        flow.collect(RoundedOutlineProvider(request, 2))
    }
}
