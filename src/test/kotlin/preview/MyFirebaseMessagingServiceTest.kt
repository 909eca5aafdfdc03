/*
 * Starts MyFirebaseMessagingService through Robolectric with Firebase's messaging intents and
 * checks what reaches WebEngage. Data messages from source "webengage" are handed on, cut down to
 * source and message_data. New tokens become the registration id.
 */
package preview

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.melvonia.app.MyFirebaseMessagingService
import com.webengage.sdk.android.WebEngage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    /**
     * The singleton's list is read once here, and clear() before each test lets every assertion
     * index from 0.
     */
    private val received = WebEngage.get().receivedMessages

    @Before
    fun clear() = received.clear()

    private fun start(intent: Intent) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)

    private fun message(vararg extras: Pair<String, Any>) = Intent("com.google.firebase.MESSAGING_EVENT").apply {
        // Strings go in as String extras and everything else is cast to Int, so any other value
        // type throws ClassCastException.
        for ((key, value) in extras) if (value is String) putExtra(key, value) else putExtra(key, value as Int)
    }

    @Test
    fun webengageMessageIsHandedOnWithFilteredData() {
        start(message("source" to "webengage", "message_data" to "{}", "from" to "123", "message_type" to "gcm",
            "collapse_key" to "k", "google.message_id" to "0:1", "gcm.n.e" to "1", "priority" to 5))
        // The keys from, message_type, collapse_key, google.message_id, gcm.n.e and priority are
        // all left out of the handed-on map.
        assertEquals(listOf(mapOf("source" to "webengage", "message_data" to "{}")), received)
    }

    @Test
    fun otherMessagesAreIgnored() {
        // Covers both a different source and a missing source.
        start(message("source" to "other", "message_data" to "{}"))
        start(message("message_data" to "{}"))
        assertTrue(received.isEmpty())
    }

    @Test
    fun dataMapIsBuiltOncePerMessage() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val remoteMessage = RemoteMessage(Bundle().apply { putString("source", "webengage") })
        service.onMessageReceived(remoteMessage)
        // This key is added only after the first call, so it shows whether the map is rebuilt on
        // each call.
        remoteMessage.bundle.putString("late", "value")
        service.onMessageReceived(remoteMessage)
        // The second entry is the same object and has no "late" key, so the data map is built on
        // the first call and reused for the same RemoteMessage.
        assertSame(received[0], received[1])
        assertEquals(mapOf("source" to "webengage"), received[1])
    }

    @Test
    fun newTokenBecomesTheRegistrationId() {
        start(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-42"))
        assertEquals("token-42", WebEngage.get().receivedRegistrationID)
    }
}
