// Stand-in for the androidx privacy-sandbox ads-adservices internals that the merged fragments
// app.measurement.MeasurementClient and MeasurementCallback kind 0 name (its executor, request types and
// implementation class). That library is not served here; plain types with the members those fragments use.
package app.measurement

import android.adservices.measurement.MeasurementManager
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope

/** Runs the platform's callback on the calling thread. */
class MeasurementResultReceiver(val kind: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}

/** A request to delete attribution registrations. */
class DeletionRequest

/** A request to register a web trigger. */
class WebTriggerRequest

/** A request to register an app source. */
class AppSourceRequest

/** A request to register a web source. */
class WebViewTouchListener

/** The body of MeasurementClient.deleteRegistrations, run in its own coroutine scope. */
class DeleteRegistrations(val client: MeasurementClient, val request: DeletionRequest?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = Unit
}

/** The concrete measurement client for a platform manager. */
class MeasurementClientImpl(manager: MeasurementManager) : MeasurementClient(manager)
