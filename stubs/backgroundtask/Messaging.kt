// Stand-in for Firebase Messaging's "message handled" acknowledgement to Play services (Rpc client, its request,
// the received intent and the direct executor), used by kind 16 of the merged runnable app.tasks.BackgroundTask.
package messaging

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor

class MessageIntent(val intent: Intent)

class MessengerRequest(val id: Int, val what: Int, val data: Bundle, val flags: Int)

class MessengerClient private constructor(val context: Context) {
    var nextRequestId = 0
    val sent = ArrayList<MessengerRequest>()

    fun send(request: MessengerRequest): Task<*> {
        sent.add(request)
        return Tasks.forResult<Any?>(null)
    }

    companion object {
        private var instance: MessengerClient? = null

        @Synchronized
        fun getInstance(context: Context): MessengerClient =
            instance ?: MessengerClient(context.applicationContext ?: context).also { instance = it }
    }
}

object ExecutorHolder {
    val direct = Executor { it.run() }
}
