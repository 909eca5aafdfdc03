/*
 * Wraps a MeasurementManager behind suspend functions. Each call gives the manager a
 * MeasurementCallbackAdapter built around a suspended continuation, so the coroutine waits until
 * the platform answers.
 */
package app.measurement

import android.adservices.measurement.MeasurementManager
import android.net.Uri
import android.view.InputEvent
import app.outcome.MeasurementCallbackAdapter
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

abstract class MeasurementClient(@JvmField val manager: MeasurementManager) {

    open suspend fun getMeasurementApiStatus(): Int {
        // MeasurementResultReceiver(0) fills the executor position of the platform call, and the
        // adapter delivers the outcome to the continuation, which becomes this function's result.
        val status = suspendCancellableCoroutine<Int> { continuation ->
            manager.getMeasurementApiStatus(MeasurementResultReceiver(0), MeasurementCallbackAdapter(continuation))
        }
        return status
    }


    open suspend fun deleteRegistrations(deletionRequest: DeletionRequest) {
        // DeleteRegistrations runs as the coroutineScope block, so this call returns only after
        // that block and any coroutines it starts have completed.
        coroutineScope(
            DeleteRegistrations(
                this,
                deletionRequest
            )
        )
    }


    open suspend fun registerSourceEvent(attributionSource: Uri, inputEvent: InputEvent) {
        // The continuation is handed to the adapter, so the call suspends until the manager
        // reports back.
        suspendCancellableCoroutine<Unit> { continuation ->
            manager.registerSource(
                attributionSource, inputEvent, MeasurementResultReceiver(0),
                MeasurementCallbackAdapter(continuation)
            )
        }
    }

    open suspend fun registerTriggerUri(attributionSource: Uri) {
        suspendCancellableCoroutine<Unit> { continuation ->
            manager.registerTrigger(
                attributionSource, MeasurementResultReceiver(0),
                MeasurementCallbackAdapter(
                    continuation
                )
            )
        }
    }

    open suspend fun registerWebSource(request: WebViewTouchListener) {
        suspendCancellableCoroutine<Unit> {
            throw NullPointerException()
        }
    }

    open suspend fun registerWebTrigger(request: WebTriggerRequest) {
        suspendCancellableCoroutine<Unit> {
            throw NullPointerException()
        }
    }

    open suspend fun registerAppSource(request: AppSourceRequest) {
        suspendCancellableCoroutine<Unit> {
            throw NullPointerException()
        }
    }
}
