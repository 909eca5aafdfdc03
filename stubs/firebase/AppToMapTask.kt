// Stand-in for the FlutterFire core plugin's task that turns an initialised app into its Pigeon reply, used by the
// merged fragment app.task.DispatchTask: it completes the source with the app's name and options.
package app.bridge

import app.core.CorePlugin
import app.core.InitializeResponse
import app.firebase.AppInstance
import com.google.android.gms.tasks.TaskCompletionSource

class AppToMapTask(
    private val plugin: CorePlugin,
    private val app: AppInstance,
    private val source: TaskCompletionSource<Any>,
    private val kind: Int
) : Runnable {
    override fun run() {
        val options = app.options
        source.setResult(
            InitializeResponse(
                app.name,
                mapOf("apiKey" to options.apiKey, "appId" to options.applicationId, "projectId" to options.projectId)
            )
        )
    }
}
