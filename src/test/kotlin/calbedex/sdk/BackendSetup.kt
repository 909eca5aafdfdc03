package calbedex.sdk

import backend.BackendStandIn
import java.io.File

/**
 * Starts the backend stand-in on [dir] and points the SDK's backend and telemetry hosts at it. They stay pointed at
 * loopback after the stand-in stops, so a late call of a finished test reaches no real host.
 */
fun startBackend(dir: File = File("stubs/backend-data")): BackendStandIn = BackendStandIn.start(dir).also {
    CalbedexMeManager.backendBaseUrl = it.baseUrl
    CalbedexMeManager.telemetryBaseUrl = it.baseUrl
}
