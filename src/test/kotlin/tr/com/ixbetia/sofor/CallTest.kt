/*
 * Drives voice calls between driver d3's app and a second Socket.IO client acting as the centre,
 * under Robolectric. Before each test d3 is marked paid, logged in and set online, and
 * DriverService is created; the test then waits for the socket and the online label. connectCentre
 * logs every call event the centre receives into the shared got list, and centreGets waits for a
 * matching entry and removes it, so each expected event is used only once. The tests send centre
 * events or tap call buttons, then wait on CallManager.state and on the text shown.
 */
package tr.com.ixbetia.sofor

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import tr.com.ixbetia.sofor.CallManager.Phase

/** Job 10: voice calls between d3 and the centre's admin socket, relayed by the replacement server. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * Naming TestServer runs its object initialisation before the rule field below is created.
     */
    init { TestServer }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Pairs of event name and payload, in arrival order. Socket callbacks add to it from their own
     * threads, so every access holds its lock.
     */
    private val got = mutableListOf<Pair<String, JSONObject>>()
    private var centre: Socket? = null
    private lateinit var svc: ServiceController<DriverService>
    /**
     * Read again on every use; null means there is no call.
     */
    private val call get() = CallManager.state.value

    /**
     * Polls for up to 15 s. Before each check it drains the Robolectric main looper, so posted UI
     * and state work runs.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    private fun shown(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun tap(t: String) = rule.onNodeWithText(t).performClick()
    /**
     * Counts as ringing while an active notification with id 5 exists.
     */
    private fun ringing() = AppState.app.getSystemService(NotificationManager::class.java)!!.activeNotifications.any { it.id == 5 }
    /**
     * Puts type and sdp under data, which is the field centreGets matches signal kinds on.
     */
    private fun signal(id: String, type: String) = JSONObject().put("callId", id).put("data", JSONObject().put("type", type).put("sdp", "v=0"))

    private fun connectCentre() {
        // Uses the app's own base URL, a centre token and the websocket transport only.
        val s = IO.socket(Api.base, IO.Options.builder().setAuth(mapOf("token" to "centre-secret"))
            .setTransports(arrayOf("websocket")).build())
        for (ev in listOf("call:incoming", "call:accepted", "call:signal", "call:end"))
            // Each event's first argument is cast to JSONObject, so a payload of another type
            // throws inside the callback.
            s.on(ev) { a -> synchronized(got) { got += ev to (a[0] as JSONObject) } }
        s.connect(); centre = s
        // Returns only once the handshake is done, so the caller's first emit goes over a live
        // connection.
        until { s.connected() }
    }

    /** Waits until the centre gets [ev] (with signal type or end reason [kind]) and takes it from the log. */
    private fun centreGets(ev: String, kind: String? = null): JSONObject {
        var hit: JSONObject? = null
        until {
            hit = synchronized(got) {
                // kind is compared with data.type when the payload has data, otherwise with
                // reason. For example, call:end {reason:"hangup"} has no data and matches
                // "hangup". optString gives "" for a missing type, so a data object without a type
                // never falls back to reason.
                got.firstOrNull { (e, o) -> e == ev && (kind == null || kind == (o.optJSONObject("data")?.optString("type") ?: o.optString("reason"))) }
                    ?.also { got.remove(it) }?.second
            }
            hit != null
        }
        // Not null here, because waitUntil throws on timeout instead of returning.
        return hit!!
    }

    @Before fun online() {
        // Location, microphone and notification permissions are granted up front, so the service
        // and call audio start without prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, RECORD_AUDIO, POST_NOTIFICATIONS)
        TestServer.markPaid("d3")
        TestServer.loginDriver("05357778899")
        runBlocking { Api.setOnline(true) }
        // Robolectric does not start services on its own, so the service is built and created
        // directly.
        svc = Robolectric.buildService(DriverService::class.java).create()
        until { AppState.connected.value && shown("Çevrimiçi") }
    }

    @After fun offline() {
        centre?.close(); svc.destroy()
        runBlocking { Api.setOnline(false) }
    }

    @Test fun centreCallsAndDriverAnswersMutesSwitchesSpeakerAndHangsUp() {
        connectCentre()
        centre!!.emit("call:invite", JSONObject().put("driverId", "d3"))
        // The centre's invite must reach CallManager and show the incoming screen before anything
        // is tapped.
        until { call?.phase == Phase.INCOMING && shown("Uygulama üzerinden arıyor…") }
        assertEquals("Merkez", call!!.name)
        assertTrue(ringing())
        val id = call!!.callId
        // Answering must reach the centre as call:accepted with the same callId and stop the
        // ringing.
        tap("📞") // Cevapla
        assertEquals(id, centreGets("call:accepted").getString("callId"))
        assertFalse(ringing())
        // The centre plays the caller's side: after its offer the driver must send back an answer
        // signal.
        centre!!.emit("call:signal", signal(id, "offer"))
        centreGets("call:signal", "answer")
        until { call?.phase == Phase.ACTIVE }
        val audio = AppState.app.getSystemService(AudioManager::class.java)!!
        // An answered call starts on the speaker.
        assertTrue(audio.isSpeakerphoneOn)
        tap("🎙️")
        until { call!!.muted && shown("Sesi aç") }
        tap("🔊")
        // Tapping the speaker button once switches speaker off; both the state and AudioManager
        // must follow.
        until { call?.speaker == false && shown("Kulaklık") }
        assertFalse(audio.isSpeakerphoneOn)
        tap("✕")
        // Hanging up sends call:end with reason hangup for this call.
        assertEquals(id, centreGets("call:end", "hangup").getString("callId"))
        until { call == null && !shown("Sesi aç") }
    }

    @Test fun driverCallsCentreFromDrawer() {
        connectCentre()
        tap("☰")
        until { runCatching { rule.onNodeWithText("📞 Merkezi ara").assertIsDisplayed() }.isSuccess }
        tap("📞 Merkezi ara")
        // The centre first learns of a driver's call through call:incoming, which carries
        // driverId, the caller's name and the new callId.
        val invite = centreGets("call:incoming")
        assertEquals("d3", invite.getString("driverId"))
        assertEquals("Hasan Kaya", invite.getString("from"))
        val id = invite.getString("callId")
        until { call?.callId == id && call?.phase == Phase.OUTGOING && shown("Aranıyor…") }
        // Once the centre accepts, the driver is the side that sends the offer.
        centre!!.emit("call:accept", JSONObject().put("callId", id))
        centreGets("call:signal", "offer")
        centre!!.emit("call:signal", signal(id, "answer"))
        until { call?.phase == Phase.ACTIVE }
        // An end from the centre clears the call and shows the ended message.
        centre!!.emit("call:end", JSONObject().put("callId", id))
        until { call == null && shown("Arama bitti") }
    }

    @Test fun callWithoutCentreOrEndedWhileRingingOrWhileBusy() {
        // No centre connected: the server ends the driver's call at once.
        CallManager.startOutgoing()
        until { call == null && shown("Merkez cevap vermedi") }

        connectCentre()
        centre!!.emit("call:invite", JSONObject().put("driverId", "d3"))
        until { call?.phase == Phase.INCOMING }
        val id = call!!.callId
        // A second invite while ringing is refused as busy; the first call stays.
        centre!!.emit("call:invite", JSONObject().put("driverId", "d3"))
        // The busy refusal carries the second invite's own callId, not the ringing one.
        assertNotEquals(id, centreGets("call:end", "busy").getString("callId"))
        assertEquals(id, call!!.callId)
        // The centre hangs up before the driver answers.
        centre!!.emit("call:end", JSONObject().put("callId", id))
        until { call == null && shown("Cevapsız arama") }
        assertFalse(ringing())

        // Answered and hung up before the ICE server list arrives: no peer or call audio is left.
        centre!!.emit("call:invite", JSONObject().put("driverId", "d3"))
        until { call?.phase == Phase.INCOMING }
        // The job of AppState.scope is used to find coroutines launched by accept: its children
        // are compared before and after the call.
        val scope = AppState.scope.coroutineContext[kotlinx.coroutines.Job]!!
        val before = scope.children.toSet()
        CallManager.accept()
        // single() also checks that accept launched exactly one new coroutine.
        val setup = (scope.children.toSet() - before).single()
        CallManager.hangup()
        // The hangup happens while setup may still be running; once the setup coroutine finishes,
        // audio mode must be back to normal.
        until { setup.isCompleted }
        assertEquals(AudioManager.MODE_NORMAL, AppState.app.getSystemService(AudioManager::class.java)!!.mode)
    }
}
