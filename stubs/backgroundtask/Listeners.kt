// Stand-in for Firebase Messaging's latch-releasing completion listener, used by kind 16 of the merged runnable
// app.tasks.BackgroundTask.
package listeners

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CountDownLatch

class LatchListener(private val latch: CountDownLatch) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) = latch.countDown()
}
