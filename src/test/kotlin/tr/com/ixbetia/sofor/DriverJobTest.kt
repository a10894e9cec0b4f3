/*
 * Runs driver d1's work flow end to end: going online, offers, job steps, issues, releasing a job,
 * chat and announcements, and route alternatives. Before each test d1 is marked paid and logged
 * in, the login's refresh is settled, and Frames is registered as an Espresso idling resource.
 * Teardown releases any held job, cancels the passenger's open rides, sets d1 offline and clears
 * the passenger token. onlineWithOffer is the shared path into a live offer. It switches online,
 * creates DriverService, reports the pickup position, then logs in a passenger under a phone
 * unique to each test and requests a ride.
 */
package tr.com.ixbetia.sofor

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.Vibrator
import android.os.SystemClock
import androidx.compose.ui.test.isToggleable
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import androidx.test.espresso.IdlingRegistry
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import org.robolectric.annotation.Config
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Driver jobs for d1: going online, offers, job steps, issues and release. */
@RunWith(RobolectricTestRunner::class)
class DriverJobTest {
    init { TestServer }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var svc: ServiceController<DriverService>? = null
    /**
     * Used both as the driver's reported position and as the passenger's pickup and drop.
     */
    private val from = PaxPlace(36.9856, 35.3257, "Büyük Saat Kulesi, Seyhan, Adana")
    private val to = PaxPlace(36.9996, 35.3721, "Adana Otogarı, Yüreğir, Adana")

    private val nm get() = shadowOf(AppState.app.getSystemService(NotificationManager::class.java))
    private val vibrating get() = shadowOf(AppState.app.getSystemService(Vibrator::class.java)).isVibrating

    /**
     * Waits up to 20 s, draining the main looper before each check.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    private fun shown(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits for the first node containing t, then clicks it.
     */
    private fun tap(t: String) { until { shown(t) }; rule.onAllNodesWithText(t, substring = true)[0].performClick() }

    @Before fun login() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        TestServer.markPaid("d1")
        TestServer.loginDriver("05321112233")
        // The login's refresh must not land after the switch and undo it.
        until { shown("Bugün:") && runBlocking { AppState.refresh() } }
        IdlingRegistry.getInstance().register(Frames)
    }

    @After fun offline() {
        IdlingRegistry.getInstance().unregister(Frames)
        runBlocking {
            // Each cleanup step is wrapped so that one failure does not stop the rest; d1 is left
            // with no job and the passenger with no open ride.
            AppState.job.value?.let { j -> runCatching { Api.releaseJob(j.id, "test") } }
            runCatching { PaxApi.history().filter { it.isOpen }.forEach { PaxApi.cancel(it.id) } }
            Api.setOnline(false)
        }
        Prefs.paxToken = null
        svc?.destroy()
    }

    /** Goes online by the home switch, reports a location at the pickup and has a new passenger request a ride. */
    private fun onlineWithOffer(phone: String): Offer {
        // The first toggleable node is the home online switch.
        rule.onAllNodes(isToggleable())[0].performClick()
        until { shown("Çevrimiçi") && AppState.driver.value?.online == true }
        // Switching online must ask to start DriverService. Robolectric only records that request,
        // so the service is created by hand below.
        assertEquals(DriverService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.component?.className)
        svc = Robolectric.buildService(DriverService::class.java).create()
        until { AppState.connected.value }
        // The blocking send returns true only when the server accepted the position, which places
        // d1 at the pickup before the request.
        assertTrue(Api.sendLocationBlocking(from.lat, from.lng, 0f, 5f))
        // The passenger token must be in Prefs before request, which sends as that passenger.
        runBlocking { Prefs.paxToken = PaxApi.login("Ali Veli", phone); PaxApi.request(from, to, "") }
        // The " sn" text is the offer's countdown.
        until { AppState.offer.value != null && shown("Kabul et") && shown("Reddet") && shown(" sn") }
        // The offer rings, vibrates and is posted as a notification.
        assertTrue(vibrating)
        // The offer is posted as notification id 2, titled with the new-offer text.
        assertTrue(nm.getNotification(2).extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Yeni iş teklifi"))
        return AppState.offer.value!!
    }

    @Test fun onlineOfferAcceptAndJobSteps() {
        onlineWithOffer("05501000001")
        tap("Kabul et")
        until { AppState.job.value?.status == "ACCEPTED" && shown("Vardım ›") }
        // Accepting clears the offer and stops the vibration.
        assertEquals(null, AppState.offer.value)
        assertFalse(vibrating)
        // With a position the job's route is guided: progress is shown and sent to the centre.
        AppState.myLocation.value = 37.0 to 35.30
        until { Navigator.routes.value.isNotEmpty() }
        // The first fix loads the route; this second fix lies next to it, so progress can be
        // worked out and sent with leg pickup.
        AppState.myLocation.value = 37.0001 to 35.30   // the next fix follows the loaded route
        until { shown("Kalan ") && TestServer.driver("d1").optJSONObject("nav")?.optString("leg") == "pickup" }
        tap("Vardım ›")
        until { AppState.job.value?.status == "ARRIVED" && shown("Müşteri bindi ›") }
        tap("Müşteri bindi ›")
        until { AppState.job.value?.status == "PICKED_UP" && shown("İşi bitir ›") }
        // On the drop leg an alternative route is chosen and the centre gets it.
        tap("Alternatif rotalar")
        tap("Rota 2")
        // "Rota 2" is the second alternative, so the job's route index becomes 1.
        until { AppState.job.value?.route?.index == 1 }
        tap("İşi bitir ›")
        until { shown("İş tamamlandı") && AppState.job.value == null }
        tap("Tamam")
        // Finishing the job adds it to the day's count on home.
        until { !shown("İş tamamlandı") && shown("Bugün: 1 iş") }
        rule.onAllNodes(isToggleable())[0].performClick()
        until { AppState.driver.value?.online == false }
    }

    @Test fun rejectedAndClosedOffersAreCleared() {
        val first = onlineWithOffer("05501000002")
        tap("Reddet")
        until { AppState.offer.value == null && !shown("Kabul et") && shown("İş bekleniyor") }
        // The server offers the ride again once it finds no other driver; the passenger's cancel closes it.
        val ride = runBlocking { PaxApi.history().first { it.isOpen }.also { PaxApi.cancel(it.id); PaxApi.request(from, to, "") } }
        until { AppState.offer.value != null && AppState.offer.value!!.id != first.id && shown("Kabul et") }
        val o = AppState.offer.value!!
        // Closing an offer under another id must leave the current offer untouched.
        AppState.onOfferClosed("other", "expired")
        assertEquals(o, AppState.offer.value)
        runBlocking { PaxApi.history().filter { it.isOpen }.forEach { PaxApi.cancel(it.id) } }
        until { AppState.offer.value == null && !shown("Kabul et") }
        assertNotNull(ride)
        // An offer with no time left is never shown.
        AppState.setOffer(o.copy(id = "late", deadline = SystemClock.elapsedRealtime()))
        assertEquals(null, AppState.offer.value)
        AppState.setOffer(o.copy(id = "soon", deadline = SystemClock.elapsedRealtime() + 60_000))
        until { shown("Kabul et") }
        // Closing by the shown offer's id clears it.
        AppState.onOfferClosed("soon", "cancelled")
        until { AppState.offer.value == null && !shown("Kabul et") }
    }

    /**
     * Runs on an 800 dp high screen.
     */
    @Config(qualifiers = "w360dp-h800dp")
    @Test fun issueAndRelease() {
        onlineWithOffer("05501000003")
        tap("Kabul et")
        until { shown("Vardım ›") }
        val id = AppState.job.value!!.id
        tap("Sorun")
        until { shown("Sorun bildir") }
        tap("Adres yanlış")
        // The issue sheet's only editable field is the note.
        rule.onNode(hasSetTextAction()).performTextInput("Kapı numarası yok")
        tap("Gönder")
        until { shown("Merkeze bildirildi") && !shown("Sorun bildir") }
        // The newest issue is the last element in issues.json in the server's state folder; the
        // "Adres yanlış" choice is stored as address_wrong.
        val issue = JSONArray(File(TestServer.state, "issues.json").readText()).let { it.getJSONObject(it.length() - 1) }
        assertEquals(listOf(id, "address_wrong", "Kapı numarası yok"), listOf(issue.getString("jobId"), issue.getString("type"), issue.getString("text")))
        // Reporting an issue keeps the job.
        assertEquals(id, AppState.job.value?.id)
        tap("Sorun")
        tap("İşi bırak")
        // The release confirmation has the same title as its button, so the wait is for that
        // screen.
        until { shown("İşi bırak") }
        tap("Gönder")
        until { AppState.job.value == null && !shown("Vardım ›") }
        val r = TestServer.admin("GET", "/rides").getJSONArray("rides")
        val ride = (0 until r.length()).map { r.getJSONObject(it) }.first { it.getString("id") == id }
        // The ride must be left without a driver. optString returns "" when the field is missing
        // and the text "null" for a JSON null, so both count.
        assertTrue(ride.optString("driverId", "").let { it.isEmpty() || it == "null" })
    }

    @Test fun chatBadgeAndAnnouncement() {
        runBlocking { Api.setOnline(true) }
        svc = Robolectric.buildService(DriverService::class.java).create()
        until { AppState.connected.value }
        TestServer.admin("POST", "/messages", JSONObject().put("driverId", "d1").put("text", "Merhaba d1"))
        // One unread admin message shows as a count of 1 in the badge and posts notification id 4.
        until { shown("💬 Mesajlar (1)") && nm.getNotification(4) != null }
        // The message notification opens the chat (here it starts the activity afresh with its intent).
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(nm.getNotification(4).contentIntent).savedIntent).create()
        // Opening the chat marks the message read, so the unread count drops to 0.
        until { shown("Merhaba d1") && AppState.unreadMessages.value == 0 }
        opened.destroy()
        tap("Trafik var")
        until { AppState.chat.value!!.any { !it.fromAdmin && it.text == "Trafik var" } }
        // The quick reply must be both in local chat and on the server.
        assertTrue(runBlocking { Api.messages() }.any { !it.fromAdmin && it.text == "Trafik var" })
        // The centre reads it: the reply gets its read mark.
        TestServer.admin("POST", "/messages/read", JSONObject().put("driverId", "d1"))
        // After the centre reads the chat, the driver's last message gets readAt and shows the
        // double tick.
        until { AppState.chat.value!!.last { !it.fromAdmin }.readAt != null && shown(" ✓✓") }
        TestServer.admin("POST", "/announcements", JSONObject().put("title", "Duyuru1").put("body", "Yarın bakım var"))
        until { shown("Duyuru1") && shown("Yarın bakım var") }
        rule.onAllNodesWithText("Tamam")[0].performClick()
        // Dismissing the announcement must also remove it from the server's list for d1.
        until { !shown("Duyuru1") && runBlocking { Api.announcements() }.none { it.title == "Duyuru1" } }
    }

    @Test fun navigatorRoutes() {
        // With alternatives on, the reverse trip from to to from gives at least two routes, each
        // with points and a positive distance; with alternatives off it gives exactly one.
        val alts = runBlocking { Api.routes(to.lat, to.lng, from.lat, from.lng, true) }
        assertTrue(alts.size >= 2)
        assertTrue(alts.all { it.coords.size >= 2 && it.distanceKm > 0 })
        assertEquals(1, runBlocking { Api.routes(to.lat, to.lng, from.lat, from.lng, false) }.size)
    }
}
