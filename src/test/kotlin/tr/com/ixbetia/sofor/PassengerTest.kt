/*
 * Drives the passenger side of MainActivity through the Compose test rule against the server that
 * TestServer starts, from login and role change through quotes, requests, cancellation, history,
 * announcements, polling and error handling. Each test signs in through the UI with its own phone
 * number, and the helpers find nodes by their text and wait up to 15 s for it. Server-side events
 * come from the admin API and from the seed driver whose token is kept in d3. The poller's delays
 * are run out by idling the main looper, and cleanUp cancels open rides, takes d3 offline and logs
 * out so the next test starts with no ride.
 */
package tr.com.ixbetia.sofor

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tr.com.ixbetia.sofor.ui.fmtMoney

@RunWith(RobolectricTestRunner::class)
class PassengerTest {
    /**
     * Touching the object runs its initializer, which starts the server and sets karga.api before
     * the rule below is built, since Kotlin runs init blocks and property initializers in the
     * order they are written.
     */
    init { TestServer }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Holds a driver token only in the test that signs d3 in; while it is null, cleanUp skips
     * taking a driver offline.
     */
    private var d3: String? = null
    private val clock = "Büyük Saat Kulesi, Seyhan, Adana"
    private val bus = "Adana Otogarı, Yüreğir, Adana"

    /**
     * Matches on the merged tree and by substring, so a node counts when its text only contains t.
     */
    private fun has(t: String) = rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(t: String) = rule.waitUntil(15_000) { has(t) }
    /**
     * Clicks the first match only, so a label that also appears elsewhere in a longer text must
     * come first in node order.
     */
    private fun click(t: String) = rule.onAllNodesWithText(t, substring = true)[0].performClick()
    /** For the buttons at the foot of the scrolling form and ride card. */
    private fun tap(t: String) { waitFor(t); rule.onAllNodesWithText(t)[0].performScrollTo().performClick() }
    /**
     * The index counts editable nodes in screen order, so index 0 is whichever text field is first
     * on the current screen.
     */
    private fun type(i: Int, s: String) = rule.onAllNodes(hasSetTextAction())[i].performTextInput(s)

    /** The toast is shown once the request's result is posted back to the main looper, so that is idled too. */
    private fun toast(t: String) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == t }

    /** Lets the poller's Main-dispatcher delay run out. */
    private fun advance(s: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)); rule.waitForIdle() }

    private fun login(phone: String) {
        // Moves the test clock past the splash, which StartTest shows gives way to the role choice
        // after 2 s.
        rule.mainClock.advanceTimeBy(2_000)
        click("Yolcuyum")
        type(0, "Ali Veli"); type(1, phone)
        click("Giriş yap")
        waitFor("Taksi çağır")
    }

    /**
     * Opens the field's search, types the query and waits for the full result label. It then
     * clicks the part before the first comma, e.g. "Büyük Saat Kulesi", and waits for the form to
     * come back.
     */
    private fun pick(field: String, q: String, label: String) {
        rule.onNodeWithText(field).performClick()
        type(0, q)
        waitFor(label)
        click(label.substringBefore(','))
        waitFor("Taksi çağır")
    }

    /** Confirms every announcement dialog in the queue. */
    private fun seeAll() {
        while (PaxState.announcements.value.isNotEmpty()) {
            // The queue is read again after each click, so an important announcement is confirmed
            // with "Okudum" and any other with "Tamam".
            click(if (PaxState.announcements.value[0].important) "Okudum" else "Tamam"); rule.waitForIdle()
        }
    }

    private fun form() { pick("Nereden", "büyük saat", clock); pick("Nereye", "otogar", bus) }
    /**
     * Every label other than clock gets the second coordinates, so place(bus) gives 36.9996,
     * 35.3721.
     */
    private fun place(l: String) = when (l) { clock -> PaxPlace(36.9856, 35.3257, l) else -> PaxPlace(36.9996, 35.3721, l) }
    /**
     * Opens a ride straight through PaxApi, so the screen learns of it only at the next poll.
     */
    private fun requestApi(): Ride = runBlocking { PaxApi.request(place(clock), place(bus), "") }
    private fun drv(m: String, p: String, b: JSONObject? = null) = Api.request(m, "/api/driver$p", b, d3)

    @After fun cleanUp() {
        // runCatching keeps a failing history or cancel call from skipping the offline and logout
        // steps below.
        if (Prefs.paxToken != null) runBlocking { runCatching { PaxApi.history().filter { it.isOpen }.forEach { PaxApi.cancel(it.id) } } }
        if (d3 != null) drv("POST", "/online", JSONObject().put("online", false))
        PaxState.logout()
        PaxState.dismissedId.value = null
    }

    @Test fun roleLoginLogoutAndRoleChange() {
        rule.mainClock.advanceTimeBy(2_000)
        click("Yolcuyum")
        click("Giriş yap")
        waitFor("Ad ve telefon gerekli")
        type(0, "Ali Veli"); type(1, "05550000001")
        click("Giriş yap")
        waitFor("Taksi çağır")
        assertEquals("Ali Veli", PaxState.me.value?.name)
        // A new start reads the role and the session back from Prefs.
        PaxState.mode.value = null; PaxState.loggedIn.value = false
        PaxState.init()
        waitFor("Taksi çağır")
        click("Çıkış")
        waitFor("Yolcu girişi")
        assertNull(Prefs.paxToken)
        click("Rol değiştir")
        waitFor("Yolcuyum")
        assertNull(Prefs.mode)
    }

    @Test fun placeSearchPickAndQuote() {
        login("05550000002")
        // The tariff line is built with fmtMoney, so the expected text has the same number format
        // as the screen.
        waitFor("Açılış ${fmtMoney(60.0)} (ilk 2.0 km), km başı ${fmtMoney(25.0)}")
        form()
        // Asks the server for the same quote the form shows, so the screen's price and duration
        // can be compared with it.
        val q = runBlocking { PaxApi.quote(place(clock), place(bus)) }
        waitFor(fmtMoney(q.price))
        waitFor("km · ~${q.durationMin} dk")
        waitFor("Büyük Saat Kulesi"); waitFor("Adana Otogarı")
    }

    @Test fun requestWithNoteTrackedWithDriverToTheEnd() {
        login("05550000003")
        form()
        rule.onNode(hasSetTextAction() and hasText("Şoföre not", substring = true)).performScrollTo().performTextInput("Kapıdayım")
        tap("Taksi çağır")
        // No driver is online yet, so the request first ends in the no-driver state.
        waitFor("müsait şoför yok")
        val id = PaxState.ride.value!!.id
        val rides = TestServer.admin("GET", "/rides").getJSONArray("rides")
        assertEquals("Kapıdayım", (0 until rides.length()).map { rides.getJSONObject(it) }.first { it.getString("id") == id }.getString("note"))
        // d3 takes the ride as a driver would.
        d3 = Api.request("POST", "/api/driver/login", JSONObject().put("phone", "05357778899").put("password", "1234"), null).getString("token")
        // Writes an approved payment for d3 straight into the server's state before d3 goes
        // online.
        TestServer.markPaid("d3")
        drv("POST", "/location", JSONObject().put("lat", 36.99).put("lng", 35.33))
        // Retried until the server accepts going online.
        rule.waitUntil(15_000) { runCatching { drv("POST", "/online", JSONObject().put("online", true)) }.isSuccess }
        val offer = drv("GET", "/me").getJSONObject("offer")
        assertEquals(id, offer.getString("jobId"))
        drv("POST", "/offers/${offer.getString("id")}/accept")
        // Thirty seconds are enough for the poller to pick up the acceptance.
        advance(30)
        waitFor("Şoför yolda"); waitFor("Hasan Kaya"); waitFor("dk içinde yanında")
        drv("POST", "/jobs/$id/complete", JSONObject())
        // An open ride is polled every 5 s, so this is enough to show the completion.
        advance(5)
        waitFor("Yolculuk tamamlandı")
        tap("Yeni yolculuk")
        waitFor("Taksi çağır")
    }

    @Test fun cancelActiveRide() {
        login("05550000004")
        form()
        tap("Taksi çağır")
        tap("Yolculuğu iptal et")
        waitFor("Yolculuk iptal edildi")
        // This phone number has only this ride, so the first history entry is it.
        assertEquals("CANCELLED", runBlocking { PaxApi.history() }[0].status)
    }

    @Test fun rideHistory() {
        login("05550000005")
        click("Geçmiş")
        waitFor("Henüz yolculuğun yok.")
        runBlocking { PaxApi.cancel(requestApi().id) }
        // Switching tabs away and back reloads the history and shows the ride cancelled through
        // the API.
        click("Yolculuk"); click("Geçmiş")
        waitFor("İptal"); waitFor("● $clock"); waitFor("● $bus")
    }

    @Test fun announcementsMarkedSeen() {
        login("05550000006")
        // Announcements left unseen by other tests come first in the queue; confirm them all.
        seeAll()
        // The nanoTime suffix keeps the title unique, so text left from other runs can't satisfy
        // the waits.
        val t = "Duyuru ${System.nanoTime()}"
        TestServer.admin("POST", "/announcements", JSONObject().put("title", t).put("body", "Bayram"))
        advance(30)
        waitFor(t); waitFor("Bayram")
        click("Tamam")
        // Waits both for the dialog to close and for the server to list no unseen announcements
        // for this passenger.
        rule.waitUntil(15_000) { !has(t) && runBlocking { PaxApi.current(null, emptyList()).second.isEmpty() } }
    }

    @Test fun pollingFollowsRideStateAndScreen() {
        login("05550000007")
        // No open ride, in the foreground: the next refresh is 30 s away.
        val r = requestApi()
        // Five seconds are not yet the 30 s refresh, so the new ride must not be on screen.
        advance(5)
        assertFalse(has("müsait şoför yok"))
        advance(25)
        waitFor("müsait şoför yok")
        // An open ride is refreshed every 5 s.
        TestServer.admin("POST", "/jobs/${r.id}/cancel")
        advance(5)
        waitFor("Yolculuk iptal edildi")
        // Leaving the passenger screen stops polling.
        click("Rol değiştir")
        waitFor("Yolcuyum")
        // The new ride is made after leaving the screen; after 60 s PaxState still holds the old
        // ride r, so no poll ran.
        requestApi()
        advance(60)
        assertEquals(r.id, PaxState.ride.value?.id)
    }

    @Test fun apiErrorsShownAndSessionEnds() {
        login("05550000008")
        form()
        // The form is still up until the next refresh, so the server refuses the second open ride.
        val r = requestApi()
        tap("Taksi çağır")
        // The toast text is the server's refusal, shown after the result reaches the main looper.
        toast("Zaten devam eden bir yolculuğun var")
        advance(30)
        waitFor("Yolculuğu iptal et")
        TestServer.admin("POST", "/jobs/${r.id}/cancel")
        tap("Yolculuğu iptal et")
        // The ride was cancelled on the server first, so the passenger's own cancel is refused.
        toast("Yolculuk zaten kapanmış")
        advance(5)
        waitFor("Yolculuk iptal edildi")
        // A token the server no longer knows ends the session on the next refresh.
        Prefs.paxToken = "expired"
        advance(30)
        waitFor("Yolcu girişi")
    }
}
