// Stand-in for the androidx adapter that turns a platform OutcomeReceiver callback into a coroutine resume,
// used by the merged fragment app.measurement.MeasurementClient.
package app.outcome

import android.os.OutcomeReceiver
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class MeasurementCallbackAdapter<R, T>(private val continuation: Continuation<T>) : OutcomeReceiver<R, Exception> {
    @Suppress("UNCHECKED_CAST")
    override fun onResult(result: R) = continuation.resume(result as T)

    override fun onError(error: Exception) = continuation.resumeWithException(error)
}
