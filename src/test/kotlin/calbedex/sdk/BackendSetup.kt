/*
 * Shared test helpers. One starts BackendStandIn on a data directory and sends both SDK hosts to
 * its base URL. The other drives Robolectric's paused main looper until a condition is met.
 */
package calbedex.sdk

import android.os.Looper
import backend.BackendStandIn
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starts the backend stand-in on [dir] and points the SDK's backend and telemetry hosts at it. They stay pointed at
 * loopback after the stand-in stops, so a late call of a finished test reaches no real host.
 */
fun startBackend(dir: File = File("stubs/backend-data")): BackendStandIn = BackendStandIn.start(dir).also {
    CalbedexMeManager.backendBaseUrl = it.baseUrl
    CalbedexMeManager.telemetryBaseUrl = it.baseUrl
}

/**
 * Runs the main looper (advancing its clock) until [condition] holds, failing after [timeoutMs] of real time.
 */
fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        // Idling 20 ms of looper time lets delayed main-thread posts fire, and the short real
        // sleep gives background work time to finish between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}
