/*
 * Turns a processing failure into a processor.finish call with failed set to true, after logging
 * it. A timeout maps to the fixed code CAMPAIGN_RENDER_TIMEOUT, while any other error passes its
 * localized message on.
 */
package app.inline

import com.webengage.sdk.android.Logger
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.isActive

internal class FailureHandler(
    val error: Throwable,
    val processor: PropertyProcessor,
    val campaignId: String,
    val job: Job
) {
    fun run() {
        val errorMessage: String?
        if (error is TimeoutCancellationException) {
            Logger.d(
                "WebEngage-Inline",
                "PropertyProcessor -> Processing for property: " +
                        "${processor.targetViewIdentifier} and campaignId: $campaignId failed with Timeout exception. " +
                        "\n meta-data campaignScope isCancelled: ${processor.campaignScope.isActive} job isCancelled: ${job.isCancelled}"
            )
            errorMessage = "CAMPAIGN_RENDER_TIMEOUT"
        } else {
            Logger.d(
                "WebEngage-Inline",
                "PropertyProcessor -> Processing for property: " +
                        "${processor.targetViewIdentifier} and campaignId: $campaignId failed with cause: ${error.localizedMessage}"
            )
            // localizedMessage may be null, and finish then receives null as the message.
            errorMessage = error.localizedMessage
        }

        processor.finish(errorMessage, failed = true)
    }
}
