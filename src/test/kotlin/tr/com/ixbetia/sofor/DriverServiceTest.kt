/*
 * Tests DriverService for d1: which GPS fixes it takes, sending positions over HTTP, reloading
 * zones and reacting to subscription changes pushed by socket. Before each test d1 is marked paid
 * and logged in, and the service is created once the home screen shows; the test then waits for
 * the socket. accepted() pushes one fix through the shadow LocationManager and reads acceptance
 * from AppState.myLocation. The zone and payment tests change server files and put them back in
 * finally blocks.
 */
package tr.com.ixbetia.sofor

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowSystemClock

/** DriverService for d1: the location filter, the HTTP send, zone reloads and subscription updates by socket. */
@RunWith(RobolectricTestRunner::class)
class DriverServiceTest {
    init { TestServer }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var svc: ServiceController<DriverService>

    /**
     * ms defaults to 20 s; the zone test waits longer.
     */
    private fun until(ms: Long = 20_000, what: () -> Boolean) = rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); what() }
    private fun shown(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Before fun start() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        TestServer.markPaid("d1")
        TestServer.loginDriver("05321112233")
        until { shown("Bugün:") }
        svc = Robolectric.buildService(DriverService::class.java).create()
        until { AppState.connected.value }
    }

    @After fun stop() {
        svc.destroy()
        runBlocking { runCatching { Api.setOnline(false) } }
    }

    /** Feeds one GPS fix at second s and tells whether the service accepted it. */
    private fun accepted(lat: Double, acc: Float, s: Long): Boolean {
        // Cleared first, so a non-null value afterwards can only come from this fix.
        AppState.myLocation.value = null
        // The shadow clock moves 6 s before each fix, while the fix's own time and
        // elapsed-realtime fields come from s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Longitude stays at 35.33, so only latitude moves between fixes.
            latitude = lat; longitude = 35.33; accuracy = acc; time = s * 1000; elapsedRealtimeNanos = s * 1_000_000_000
        })
        // Runs the location callback queued on the main looper before the result is read.
        shadowOf(Looper.getMainLooper()).idle()
        return AppState.myLocation.value != null
    }

    @Test fun locationFilterAndSending() {
        // A freshly created service's foreground notification reads as waiting for work.
        assertEquals("İş bekleniyor", shadowOf(svc.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        assertFalse("worse than 100 m", accepted(36.99, 150f, 100))
        assertTrue(accepted(36.99, 10f, 106))
        assertFalse("blurry fix within 2 min of a sharp one", accepted(36.9901, 60f, 135))
        assertTrue(accepted(36.9901, 60f, 300))
        // A 3 km jump at over 250 km/h is refused twice and taken the third time.
        assertFalse(accepted(37.017, 10f, 306))
        assertFalse(accepted(37.017, 10f, 312))
        assertTrue(accepted(37.017, 10f, 318))
        // The accepted fix must reach the server and set the last-sent time.
        until { TestServer.driver("d1").getDouble("lat") == 37.017 && AppState.lastLocationAt.value != null }
        // A fix the server refuses over HTTP leaves the service waiting for the internet.
        svc.get().sendLocationHttp(200.0, 35.31, null, 5f)
        // Notification id 1 carries the service's status text.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("İnternet bekleniyor…", n.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun fixesGoOverHttpWithoutSocket() {
        svc.destroy()
        // A service started without a token has no socket; the fix goes out over HTTP.
        val token = Prefs.token
        Prefs.token = null
        svc = Robolectric.buildService(DriverService::class.java).create()
        Prefs.token = token
        assertTrue(accepted(36.98, 10f, 1000))
        // The position must arrive while the socket stays disconnected.
        until { TestServer.driver("d1").getDouble("lat") == 36.98 && !AppState.connected.value }
    }

    @Test fun zonesReloadWhenTheCentreChangesThem() {
        // The starting zones are read from the stub data before anything changes, for the restore
        // in finally.
        val original = JSONObject(File("stubs/server/data/zones.json").readText())
        runBlocking { AppState.loadZones() }
        assertTrue(AppState.zones.value.any { it.name == "Seyhan Merkez" })
        // Polygon points are [lat, lng] pairs; three points are enough for a closed area.
        val zone = JSONObject().put("name", "Test Bölgesi").put("polygon", JSONArray("[[37.0,35.3],[37.0,35.31],[36.99,35.31]]"))
        TestServer.admin("PUT", "/zones", JSONObject().put("zones", JSONArray().put(zone)))
        try {
            until(25_000) { AppState.zones.value.map { it.name } == listOf("Test Bölgesi") }
        } finally {
            // Restores the original zones even when the wait fails.
            TestServer.admin("PUT", "/zones", original)
        }
    }

    @Test fun subscriptionUpdatesBySocket() {
        val f = File(TestServer.state, "payments.json")
        // Keeps every payment except d1's, so rewriting the file changes only d1's subscription.
        fun others() = JSONArray(f.readText()).let { a -> JSONArray((0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("driverId") != "d1" }) }
        try {
            // All of d1's payments gone: the subscription ends, d1 goes offline and the subscription screen opens.
            runBlocking { Api.setOnline(true) }
            // With no payments left for d1, the socket update must end the subscription, set d1
            // offline and open the plans screen.
            f.writeText(others().toString())
            until { shown("Aboneliğin bitti, çevrimdışı oldun") && shown("Günlük") && !AppState.subscriptionActive.value }
            assertFalse(AppState.driver.value!!.online)
            // A REJECTED payment with a review note must show the rejection with that note.
            f.writeText(others().put(JSONObject().put("id", "rej1").put("driverId", "d1").put("status", "REJECTED")
                .put("createdAt", "2026-01-01T00:00:00Z").put("reviewNote", "Okunmuyor")).toString())
            until { shown("❌ Dekont reddedildi: Okunmuyor") }
        } finally {
            // Pays d1 again even if an assertion failed; the approval message and active flag
            // below come from that.
            TestServer.markPaid("d1")
        }
        until { shown("✅ Ödemen onaylandı, sistemin açıldı") }
        until { AppState.subscriptionActive.value }
    }
}
