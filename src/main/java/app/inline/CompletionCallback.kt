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
     * Argument order alone selects the mode. (job, processor, id) gives mode 0, and (id, job,
     * processor) gives mode 1.
     */
    constructor(job: Job, processor: PropertyProcessor, campaignId: String) : this(
        mode = 0,
        campaignId = campaignId,
        job = job,
        processor = processor
    )

    constructor(campaignId: String, job: Job, processor: PropertyProcessor) : this(
        mode = 1,
        campaignId = campaignId,
        job = job,
        processor = processor
    )

    override fun invoke(e: Throwable?) {
        when (mode) {
            0 -> {
                val cid = campaignId
                val cancelledJob = job
                val processor = processor
                if (e != null) {
                    // The failure handler is posted to the main thread. The checks below do not
                    // wait for it.
                    CoroutineScope(Dispatchers.Main).launch {
                        FailureHandler(e, processor, cid, cancelledJob).run()
                    }
                    // On error, onCompleted runs only if the job was cancelled and nothing was
                    // rendered.
                    if (!cancelledJob.isCancelled ||
                        (processor.renderEngine?.getView() != null)
                    )
                        return
                } else if (!cancelledJob.isCancelled) {
                    // Impression handling is launched only when a placeholder callback is set.
                    // Either way, a successful, uncancelled run returns before onCompleted.
                    if (processor.placeholderCallback != null) {
                        Logger.d(
                            "WebEngage-Inline",
                            "PropertyProcessor -> Processing complete for property: " +
                                    "${processor.targetViewIdentifier} and campaignId: $cid successfully"
                        )
                        processor.campaignScope.launch(Dispatchers.Main) {
                            processor.renderRendered(cid)
                        }
                    } else {
                        Logger.d(
                            "WebEngage-Inline",
                            "PropertyProcessor -> Processing complete, not attaching impression listeners as only Placeholder callback is attached: " +
                                    "${processor.targetViewIdentifier} and campaignId: $cid"
                        )
                    }
                    return
                }
                // Reached for a cancelled job that either failed with nothing rendered or ended
                // without an error.
                processor.onCompleted(cid)
            }

            else -> {
                val cid = campaignId
                val defaultCancelled = job
                val processor = processor
                // Default content is shown only when there was no error and the job was not
                // cancelled. Any other outcome is only logged.
                val message = if (e != null) {
                    "Render Default Content of Campaign $cid failed with cause: $e"
                } else if (defaultCancelled.isCancelled) {
                    "Render Default Content for $cid has been CANCELLED"
                } else {
                    Logger.d("WebEngage-Inline", "Default Content DISPLAYED $cid")
                    processor.showDefaultContent(cid)
                    return
                }

                Logger.d("WebEngage-Inline", message)
            }
        }
    }
}
