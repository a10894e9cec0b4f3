/*
 * Runs the driver account screens at 360x800 dp: choosing driver mode, registering, logging in and
 * out, losing a session, the subscription gate and the drawer screens. There is no shared setup.
 * Each test enters driver mode through driverMode, or through apiLogin, which logs in by the test
 * server instead of the form. The helpers find UI only by visible text, and teardown sets the
 * driver offline only when a token is left.
 */
package tr.com.ixbetia.sofor

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs: driver login/logout/401, registration and pending approval, subscription gate, drawer screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class DriverAccountTest {
    init { TestServer }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun until(what: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    /**
     * With sub true, any node whose text contains t matches.
     */
    private fun shown(t: String, sub: Boolean = false) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    private fun tap(t: String, sub: Boolean = false) = rule.onNodeWithText(t, substring = sub).performClick()
    /**
     * Back is sent through the activity's dispatcher on the UI thread, so Compose back handlers
     * get it.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Walks the whole view tree and reports whether any view has keepScreenOn set.
     */
    private fun keepsScreenOn(v: View): Boolean = v.keepScreenOn || (v is ViewGroup && (0 until v.childCount).any { keepsScreenOn(v.getChildAt(it)) })
    private fun type(field: String, v: String) = rule.onNodeWithText(field).performTextReplacement(v)
    /**
     * Lets the server settle, picks driver mode on the chooser and waits for the login screen.
     */
    private fun driverMode() { TestServer.settle(); until { shown("🚕 Şoförüm") }; tap("🚕 Şoförüm"); until { shown("Şoför girişi") } }
    /**
     * Skips the login form: the session comes from TestServer, and the home screen's offline label
     * confirms it.
     */
    private fun apiLogin(phone: String) {
        driverMode()
        TestServer.loginDriver(phone)
        until { shown("Çevrimdışı") }
    }
    /**
     * assertIsDisplayed throws until the drawer item is on screen; runCatching turns that into the
     * poll condition.
     */
    private fun menu(item: String) {
        tap("☰")
        until { runCatching { rule.onNodeWithText(item).assertIsDisplayed() }.isSuccess }
        tap(item)
    }

    @After fun offline() {
        // runCatching keeps a failing offline call from failing the test during teardown.
        if (Prefs.token != null) runCatching { runBlocking { Api.setOnline(false) } }
    }

    @Test fun registerAndPendingDriverWait() {
        driverMode()
        tap("Hesabın yok mu? Kayıt ol")
        until { shown("Şoför kaydı") }
        // A new number on every run keeps registration from clashing with an earlier one. For
        // example, a remainder of 42 gives "0540" + "0000042".
        val phone = "0540" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0')
        type("Ad soyad", "Yeni Şoför"); type("Telefon", phone); type("Şifre", "1234"); type("Plaka", "34 abc 1")
        // The button may be below the fold at 800 dp, so it is scrolled into view first.
        rule.onNodeWithText("Kayıt ol").performScrollTo().performClick()
        until { shown("Kaydın alındı") }
        assertFalse(AppState.loggedIn.value)
        // The new account cannot log in before the centre approves it, like d4.
        for (p in listOf(phone, "05369990011")) {
            // Right after registration a return label is shown; on later passes the login title is
            // tapped instead.
            tap("Girişe dön".takeIf { shown(it) } ?: "Şoför girişi")
            until { shown("Şoför girişi") }
            type("Telefon", p); type("Şifre", "1234")
            tap("Giriş yap")
            // Both accounts must get a message containing "onay" and stay logged out.
            until { shown("onay", sub = true) }
            assertFalse(AppState.loggedIn.value)
        }
    }

    @Test fun subscriptionPlansAndReceiptStaysPending() {
        apiLogin("05334445566")
        menu("💳 Profil ve abonelik")
        until { shown("Günlük", sub = true) && shown("Haftalık", sub = true) && shown("Aylık", sub = true) }
        // Uploads a receipt for the DAILY plan with mime type application/pdf.
        runBlocking { Api.uploadReceipt("DAILY", "application/pdf", "JVBERi0xLjQK", "test") }
        val s = runBlocking { Api.subscription() }
        assertFalse(s.getBoolean("active"))
        // The upload appears as the first history entry, and it stays PENDING without activating
        // the subscription.
        assertEquals("PENDING", s.getJSONArray("history").getJSONObject(0).getString("status"))
        assertFalse(runBlocking { Api.me() }.subscriptionActive)
    }

    @Test fun loginLogoutAndUnauthorized() {
        driverMode()
        type("Telefon", "05334445566"); type("Şifre", "1234")
        tap("Giriş yap")
        // Waits until the home screen appears and the phone is remembered in Prefs.
        until { shown("Çevrimdışı") && Prefs.lastPhone == "05334445566" }
        menu("🚪 Çıkış yap")
        until { shown("Çıkış yapılsın mı?") }
        tap("Çıkış yap")
        until { shown("Şoför girişi") && Prefs.token == null }
        // A token the server no longer knows ends the session on the next call.
        TestServer.loginDriver("05334445566")
        until { shown("Çevrimdışı") }
        // The session is logged in again, then its token is swapped for one the server does not
        // know; the next Api.me must fail and return the app to login.
        Prefs.token = "unknown"
        runCatching { runBlocking { Api.me() } }
        until { shown("Oturum kapandı, tekrar giriş yap") && shown("Şoför girişi") }
    }

    @Test fun unpaidDriverCannotGoOnline() {
        // Only location is granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        apiLogin("05334445566")
        until { shown("Aboneliğin aktif değil, iş alamazsın", sub = true) }
        // The first toggleable node on the home screen is the online switch.
        rule.onAllNodes(isToggleable())[0].performClick()
        until { shown("Çevrimiçi olmak için abonelik paketi al", sub = true) && shown("Günlük", sub = true) }
        assertFalse(AppState.driver.value!!.online)
    }

    @Test fun drawerScreens() {
        apiLogin("05334445566")
        menu("🕘 Geçmiş işler")
        until { shown("Henüz geçmiş iş yok.") }
        back()
        menu("📊 Kazançlar")
        until { shown("Henüz tamamlanan iş yok.") }
        back()
        menu("⚙️ Ayarlar")
        until { shown("Sesli yol tarifi") }
        // Property references let each flag be read and written the same way in the loop and in
        // the restore below.
        val flags = listOf(Prefs::voiceNav, Prefs::alarmSound, Prefs::vibrate, Prefs::tilt3d, Prefs::keepScreenOn)
        val before = flags.map { it.get() }
        // The toggles are found again for each index, because clicking can recompose the screen.
        // The assertion expects these five flags to be exactly the ones flipped.
        rule.onAllNodes(isToggleable()).fetchSemanticsNodes().indices.forEach { rule.onAllNodes(isToggleable())[it].performClick() }
        assertEquals(before.map { !it }, flags.map { it.get() })
        assertEquals(Prefs.voiceNav, Navigator.voiceOn.value)
        back()
        until { shown("Çevrimdışı") }
        // Once back on home, the window's view tree must keep the screen on exactly when Prefs
        // says so.
        assertEquals(Prefs.keepScreenOn, keepsScreenOn(rule.activity.window.decorView))
        // Restores each flag and the navigator's voice state, so later tests see the values from
        // before.
        flags.forEach { it.set(!it.get()) }
        Navigator.voiceOn.value = Prefs.voiceNav
        menu("❓ Yardım")
        tap("📞 Destek hattını ara: ", sub = true)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Robolectric records started activities instead of running them, so the dial and WhatsApp
        // intents are read from that record.
        assertEquals("tel:03224440101", app.nextStartedActivity.data.toString())
        tap("💬 WhatsApp ile yaz")
        assertEquals("https://wa.me/905324440101", app.nextStartedActivity.data.toString())
        back()
        menu("⬇️ Güncellemeleri denetle")
        // The update check shows a new-version dialog, which "Daha Sonra" must close.
        until { shown("Yeni sürüm: 1.8") }
        tap("Daha Sonra")
        until { !shown("Yeni sürüm: 1.8") }
    }
}
