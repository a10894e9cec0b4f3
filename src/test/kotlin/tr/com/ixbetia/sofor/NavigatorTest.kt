package tr.com.ixbetia.sofor

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.time.Duration
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech

/** Route guidance through Navigator.update, and the update check / download / installer hand-off. */
@RunWith(RobolectricTestRunner::class)
class NavigatorTest {
    init { TestServer }

    private val app get() = RuntimeEnvironment.getApplication()
    private val oldSsl = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val me = 36.9856 to 35.3257

    private fun job(status: String) = Job("nav1", "Ali", "0500", "Saat Kulesi", 36.9996, 35.3721, "", "Otogar",
        37.0100, 35.3000, null, null, status, "", null, null, null, null)

    private fun until(what: () -> Boolean) = idleUntil(20_000, what)
    private fun nav(j: Job?, p: Pair<Double, Double>?) = runBlocking { Navigator.update(j, p) }

    @Before fun login() { TestServer.loginDriver("05321112233") }

    @After fun reset() {
        nav(null, null)
        shadowOf(Looper.getMainLooper()).idle()
        Updater.available.value = null; Updater.progress.value = null
        HttpsURLConnection.setDefaultSSLSocketFactory(oldSsl)
    }

    @Test fun routeProgressRerouteAndClear() {
        // Voice lines: the engine made by the home screen (or here) reports Turkish ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale("tr", "TR"))
        Navigator.ensureTts(app)
        val tts = shadowOf(Navigator::class.java.getDeclaredField("tts").run { isAccessible = true; get(null) as TextToSpeech })
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val j = job("ACCEPTED")
        nav(j, me)
        assertEquals("pickup", Navigator.leg.value)
        // The first fetch is followed by a background fetch with alternatives (3 routes).
        until { Navigator.routes.value.size == 3 }
        val r = Navigator.routes.value[0]

        nav(j, r.coords[4])
        val p = Navigator.progress.value!!
        assertTrue(p.remainingKm > 0 && p.remainingMin >= 1)
        assertEquals("Sağa dönün", p.step?.text)
        // Driving along the route, the next turn is announced ahead in steps of 50 m.
        for (c in r.coords) { nav(j, c); if (tts.spokenTextList.isNotEmpty()) break }
        assertTrue(tts.spokenTextList[0], tts.spokenTextList[0].matches(Regex("\\d*[05]0 metre sonra, .+")))

        // Two positions far off the line, more than 8 s after the last fetch, start a reroute;
        // two on the line halfway between vertices ~185 m apart do not.
        val before = Navigator.routes.value
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9))
        val mid = (r.coords[20].first + r.coords[21].first) / 2 to (r.coords[20].second + r.coords[21].second) / 2
        nav(j, mid); nav(j, mid)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Navigator.loading.value)
        val off = 37.0 to 35.3
        nav(j, off); nav(j, off)
        until { Navigator.routes.value !== before && !Navigator.loading.value }
        assertEquals(1, Navigator.routes.value.size)
        assertEquals(off, Navigator.routes.value[0].coords.first())
        assertEquals("Rota yeniden hesaplandı", tts.lastSpokenText)

        // PICKED_UP switches to the drop leg, whose route ends at the drop point, also while the
        // pickup route is still loading.
        nav(null, me); nav(j, me)
        shadowOf(Looper.getMainLooper()).idle()
        nav(job("PICKED_UP"), me)
        assertEquals("drop", Navigator.leg.value)
        until { nav(job("PICKED_UP"), me); Navigator.routes.value.firstOrNull()?.coords?.last() == (37.01 to 35.3) }

        nav(null, me)
        assertTrue(Navigator.routes.value.isEmpty())
        assertNull(Navigator.leg.value); assertNull(Navigator.progress.value)
    }

    @Test fun updateCheckDownloadAndInstall() {
        runBlocking { Updater.check() }
        val info = Updater.available.value
        assertEquals(18, info!!.code); assertFalse(Updater.isForced(info))
        val dir = File(app.filesDir, "updates")

        // (a) No install permission: settings are opened, nothing is downloaded.
        runBlocking { Updater.downloadAndInstall(app) }
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        assertFalse(dir.listFiles().orEmpty().any { it.name.endsWith(".apk") })

        // (b) Permission granted and the server's self-signed cert trusted: https download, installer intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("karga", File(TestServer.state, "cert.pem").inputStream()
                .use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
        runBlocking { Updater.downloadAndInstall(app) }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString!!.startsWith("content://tr.com.ixbetia.sofor.files/"))
        assertTrue(File(dir, "karga-18.apk").length() > 0)
        assertNull(Updater.progress.value)

        // (c) A plain http:// address is refused and the reason reaches AppState.say.
        val said = mutableListOf<String>()
        val collector = AppState.scope.launch(start = CoroutineStart.UNDISPATCHED) { AppState.messages.collect { said += it } }
        Updater.available.value = info.copy(url = info.url.replace("https://", "http://"))
        runBlocking { Updater.downloadAndInstall(app) }
        until { said.any { "desteklenmeyen adres" in it } }
        collector.cancel()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
