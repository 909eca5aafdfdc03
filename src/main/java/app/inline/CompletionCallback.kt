/*
 * Acts as a completion handler of type (Throwable?) -> Unit, and the constructor that is called
 * picks its mode. Mode 0 ends campaign processing: on an error it runs FailureHandler on the main
 * thread; on a normal, uncancelled finish it schedules renderRendered or just logs. The remaining
 * cases call processor.onCompleted. Mode 1 shows default content only after a clean, uncancelled
 * finish and otherwise logs why it did not.
 */
package app.inline

import com.webengage.sdk.android.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Mode 0 handles completion of campaign processing, mode 1 of default content rendering.
internal class CompletionCallback private constructor(
    private val mode: Int,
    val campaignId: String,
    val job: Job,
    val processor: PropertyProcessor
) : (Throwable?) -> Unit {
    /**
     * Only the parameter order separates the two constructors: (job, processor, id) selects mode
     * 0.
     */
    constructor(job: Job, processor: PropertyProcessor, campaignId: String) : this(
        mode = 0,
        campaignId = campaignId,
        job = job,
        processor = processor
    )

    /**
     * The order (id, job, processor) selects mode 1, so swapped arguments silently change the
     * behavior.
     */
    constructor(campaignId: String, job: Job, processor: PropertyProcessor) : this(
        mode = 1,
        campaignId = campaignId,
        job = job,
        processor = processor
    )

    override fun invoke(e: Throwable?) {
        when (mode) {
            0 -> {
                if (e != null) {
                    // A new Main scope is used, so the failure handling does not depend on the
                    // finished job.
                    CoroutineScope(Dispatchers.Main).launch {
                        FailureHandler(e, processor, campaignId, job).run()
                    }
                    // After an error, execution continues to onCompleted only if the job is
                    // cancelled and the render engine has no view. For example, an error with a
                    // live job returns here, and a cancelled job with a null engine falls through.
                    if (!job.isCancelled ||
                        (processor.renderEngine?.getView() != null)
                    )
                        return
                } else if (!job.isCancelled) {
                    if (processor.placeholderCallback != null) {
                        Logger.d(
                            "WebEngage-Inline",
                            "PropertyProcessor -> Processing complete for property: " +
                                    "${processor.targetViewIdentifier} and campaignId: $campaignId successfully"
                        )
                        // Running in campaignScope means that cancelling that scope also drops the
                        // pending renderRendered call.
                        processor.campaignScope.launch(Dispatchers.Main) {
                            processor.renderRendered(campaignId)
                        }
                    } else {
                        Logger.d(
                            "WebEngage-Inline",
                            "PropertyProcessor -> Processing complete, not attaching impression listeners as only Placeholder callback is attached: " +
                                    "${processor.targetViewIdentifier} and campaignId: $campaignId"
                        )
                    }
                    return
                }
                // Reached on a cancelled job with no error, or on an error with a cancelled job
                // and no rendered view.
                processor.onCompleted(campaignId)
            }

            else -> {
                // An error is checked before cancellation, and only the third branch shows
                // content, returning before the log below.
                val message = if (e != null) {
                    "Render Default Content of Campaign $campaignId failed with cause: $e"
                } else if (job.isCancelled) {
                    "Render Default Content for $campaignId has been CANCELLED"
                } else {
                    Logger.d("WebEngage-Inline", "Default Content DISPLAYED $campaignId")
                    processor.showDefaultContent(campaignId)
                    return
                }

                Logger.d("WebEngage-Inline", message)
            }
        }
    }
}
