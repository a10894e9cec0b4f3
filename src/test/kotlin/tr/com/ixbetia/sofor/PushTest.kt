/*
 * Tests PushService with the seed driver d3 logged in, checking token sync and how data pushes
 * become app state and notifications. Token sync is read back from the server's drivers.json, and
 * pushes are built as RemoteMessage maps and passed to onMessageReceived directly. After each push
 * the main looper is idled so that posted state changes and notifications land before the
 * assertions. Assertions read AppState flows and the titles of active notifications, and the
 * second test covers pushes that lack fields, have an unknown type, repeat, or arrive after
 * logout.
 */
package tr.com.ixbetia.sofor

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 14: PushService registers the token with the server and turns data pushes into what the app shows. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Touching TestServer starts the server before any test.
     */
    init { TestServer }

    private val push by lazy { Robolectric.buildService(PushService::class.java).create().get() }
    private val nm get() = AppState.app.getSystemService(NotificationManager::class.java)!!
    /**
     * "android.title" is the extras key that holds a notification's title.
     */
    private fun titles() = nm.activeNotifications.map { it.notification.extras.getCharSequence("android.title").toString() }
    private fun msg(vararg kv: Pair<String, String>) { push.onMessageReceived(RemoteMessage(mapOf(*kv))); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun until(what: () -> Boolean) = idleUntil(10_000, what)
    /** The FCM token the server stored for d3. */
    private fun serverToken() = JSONArray(File(TestServer.state, "drivers.json").readText())
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.getString("id") == "d3" }
        .let { if (it.isNull("fcmToken")) null else it.getString("fcmToken") }

    @Before fun login() {
        // Without this permission granted, the app's notifications would not show up among the
        // active ones.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS)
        TestServer.loginDriver("05357778899")
        // Login sends the device token; the refresh it starts must finish before pushes arrive.
        until { Prefs.sentFcmToken != null && runBlocking { AppState.refresh() } }
    }

    @Test fun tokenReachesServerAndPushesBecomeOfferMessageAndCancellation() {
        // After login the server holds the token FirebaseMessaging reports for this device.
        assertEquals(FirebaseMessaging.getInstance().token.result, serverToken())
        push.onNewToken("tok-new")
        until { serverToken() == "tok-new" }

        msg("type" to "offer", "offerId" to "po1", "address" to "Atatürk Cd. 5", "secondsLeft" to "20")
        assertEquals("Atatürk Cd. 5", AppState.offer.value?.address)
        assertTrue("Yeni iş teklifi" in titles())
        // offer_closed with the same offerId clears the offer shown.
        msg("type" to "offer_closed", "offerId" to "po1", "reason" to "expired")
        assertNull(AppState.offer.value)

        // Counted from the current value, since other tests may have left unread messages.
        val unread = AppState.unreadMessages.value
        msg("type" to "message", "messageId" to "pm1", "text" to "Merhaba")
        assertEquals(unread + 1, AppState.unreadMessages.value)
        assertTrue("Merkezden mesaj" in titles())
        msg("type" to "job_cancelled", "jobId" to "pj1")
        assertTrue("İş iptal edildi" in titles())
    }

    @Test fun pushesWithoutFieldsOfUnknownTypeRepeatedOrAfterLogoutAreIgnored() {
        val unread = AppState.unreadMessages.value
        // An offer without offerId, a message without messageId and an unknown type must all be
        // dropped.
        msg("type" to "offer", "address" to "Adres")
        msg("type" to "message", "text" to "Merhaba")
        msg("type" to "zzz", "offerId" to "po2", "messageId" to "pm2")
        assertNull(AppState.offer.value)
        assertEquals(unread, AppState.unreadMessages.value)
        assertEquals(emptyList<String>(), titles())

        // The same offer pushed again is not announced twice.
        msg("type" to "offer", "offerId" to "po3")
        // Notifications are cleared between the two identical pushes, so any new title could only
        // come from the repeat.
        nm.cancelAll()
        msg("type" to "offer", "offerId" to "po3")
        assertEquals(emptyList<String>(), titles())

        // Logout unregisters the device; later tokens and pushes are dropped.
        AppState.logout()
        // Waits for logout to clear both the local token and the one the server stored.
        until { Prefs.token == null && serverToken() == null }
        push.onNewToken("tok-late")
        msg("type" to "offer", "offerId" to "po4")
        assertNull(AppState.offer.value)
        assertNull(serverToken())
    }
}
