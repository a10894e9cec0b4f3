package tr.com.ixbetia.sofor

import java.io.File
import java.nio.file.Files
import org.json.JSONObject

/**
 * Starts the replacement server (stubs/server) once per JVM with its state in a fresh folder and
 * points the app's API_BASE and update feed at it through the karga.api and karga.updates settings.
 */
object TestServer {
    val state: File = Files.createTempDirectory("karga-state").toFile()
    val http: Int
    init {
        val p = ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true)
        p.environment()["STATE_DIR"] = state.path
        File(state, "settings.json").writeText("""{"offerTimeoutSec":30,"noDriverRetrySec":5}""")
        val proc = p.start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        val line = proc.inputStream.bufferedReader().lineSequence().first { it.startsWith("KARGA-SERVER ") }
        Thread { proc.inputStream.copyTo(System.err) }.apply { isDaemon = true }.start()
        http = JSONObject(line.removePrefix("KARGA-SERVER ")).getInt("http")
        System.setProperty("karga.api", "http://127.0.0.1:$http")
        System.setProperty("karga.updates", "http://127.0.0.1:$http/indir/version.json")
    }

    /** Marks a driver paid: only tests may do this; the app and the server never approve a receipt. */
    fun markPaid(driverId: String) {
        val f = File(state, "payments.json")
        val list = if (f.exists()) org.json.JSONArray(f.readText()) else org.json.JSONArray()
        list.put(JSONObject().put("id", "t${System.nanoTime()}").put("driverId", driverId).put("status", "APPROVED")
            .put("createdAt", java.time.Instant.now().toString()).put("paidUntil", System.currentTimeMillis() + 30L * 86_400_000))
        f.writeText(list.toString())
    }

    /** The centre's side (the server's admin API, token from settings.json), e.g. admin("POST", "/messages", body). */
    fun admin(method: String, path: String, body: JSONObject? = null): JSONObject =
        Api.request(method, "/api/admin$path", body, "centre-secret")

    /** A driver as the centre sees it (admin API): location, nav, subscription. */
    fun driver(id: String): JSONObject = admin("GET", "/drivers").getJSONArray("drivers")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id } }

    /** Logs a seed driver (password 1234) in as the login screen does, through AppState.onLoggedIn. */
    fun loginDriver(phone: String) {
        settle()
        kotlinx.coroutines.runBlocking { Api.login(phone, "1234").let { (t, d) -> AppState.onLoggedIn(t, d) } }
    }

    /**
     * Robolectric drops the main looper's queue when a test ends, so a refresh suspended there never
     * finishes and its guard would refuse every later refresh in this JVM; a new test clears it.
     */
    fun settle() = AppState::class.java.getDeclaredField("refreshing")
        .run { isAccessible = true; (get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false) }
}

/** For tests without a compose rule: runs main-looper work until [what] holds, while HTTP calls finish on IO threads. */
fun idleUntil(ms: Long, what: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Robolectric draws no frames. A text field in a wrap-content dialog window is measured twice per
 * traversal (at the preferred dialog width, then the screen's), which leaves it a relayout that a
 * device runs in the next frame's draw; here the compose rule instead requests layout again, the
 * two passes repeat, and it never gets idle (seen from 360 dp wide). While registered with
 * IdlingRegistry, each idle check runs that frame's measure and layout.
 */
object Frames : androidx.test.espresso.IdlingResource {
    override fun getName() = "frames"
    override fun registerIdleTransitionCallback(callback: androidx.test.espresso.IdlingResource.ResourceCallback?) {}
    override fun isIdleNow(): Boolean {
        fun layout(v: android.view.View) {
            if (v is androidx.compose.ui.platform.ViewRootForTest && v.hasPendingMeasureOrLayout) v.measureAndLayoutForTest()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) layout(v.getChildAt(i))
        }
        android.view.WindowManagerGlobal.getInstance().run { viewRootNames.forEach { layout(getRootView(it)) } }
        return true
    }
}
