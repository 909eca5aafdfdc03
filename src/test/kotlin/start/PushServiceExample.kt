/*
 * One service instance handles both intents. The message is delivered with startId 1, then
 * withIntent swaps in the new-token intent for startId 2. The service is destroyed before the
 * results are read. The printed message keeps only source and message_data, as
 * MyFirebaseMessagingServiceTest checks, so from and google.message_id are not passed on.
 */
package start

import android.content.Intent
import com.melvonia.app.MyFirebaseMessagingService
import com.webengage.sdk.android.WebEngage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The host's part for the push service, run under Robolectric: Android starts MyFirebaseMessagingService for a
 * messaging event, here through the service controller, with one data message from the campaign source and one new
 * token as the messaging stand-in delivers them. What the core SDK stand-in received is printed.
 */
@RunWith(RobolectricTestRunner::class)
class PushServiceExample {
    @Test
    fun start() {
        val message = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("source", "webengage")
            .putExtra("message_data", "{\"title\":\"Sale today\"}").putExtra("from", "1234").putExtra("google.message_id", "0:1")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java, message).create().startCommand(0, 1)
        service.withIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1")).startCommand(0, 2)
        service.destroy()
        println("messages received ${WebEngage.get().receivedMessages}")
        println("registration id ${WebEngage.get().receivedRegistrationID}")
    }
}
