package tr.com.ixbetia.sofor

import android.content.Intent
import android.os.Looper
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

/** Jobs: driver login/logout/401, registration and pending approval, subscription gate, drawer screens. */
@RunWith(RobolectricTestRunner::class)
class DriverAccountTest {
    init { TestServer }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun until(what: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    private fun shown(t: String, sub: Boolean = false) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    private fun tap(t: String) = rule.onNodeWithText(t).performClick()
    private fun type(field: String, v: String) = rule.onNodeWithText(field).performTextReplacement(v)
    private fun driverMode() { until { shown("🚕 Şoförüm") }; tap("🚕 Şoförüm"); until { shown("Şoför girişi") } }
    private fun apiLogin(phone: String) {
        driverMode()
        TestServer.loginDriver(phone)
        until { shown("Çevrimdışı") }
    }
    private fun menu(item: String) {
        tap("☰")
        until { runCatching { rule.onNodeWithText(item).assertIsDisplayed() }.isSuccess }
        tap(item)
    }

    @After fun offline() {
        if (Prefs.token != null) runCatching { runBlocking { Api.setOnline(false) } }
    }

    @Test fun registerAndPendingDriverWait() {
        driverMode()
        tap("Hesabın yok mu? Kayıt ol")
        until { shown("Şoför kaydı") }
        val phone = "0540" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0')
        type("Ad soyad", "Yeni Şoför"); type("Telefon", phone); type("Şifre", "1234"); type("Plaka", "34 abc 1")
        rule.onNodeWithText("Kayıt ol").performScrollTo().performClick()
        until { shown("Kaydın alındı") }
        assertFalse(AppState.loggedIn.value)
        // The new account cannot log in before the centre approves it, like d4.
        for (p in listOf(phone, "05369990011")) {
            tap("Girişe dön".takeIf { shown(it) } ?: "Şoför girişi")
            until { shown("Şoför girişi") }
            type("Telefon", p); type("Şifre", "1234")
            tap("Giriş yap")
            until { shown("onay", sub = true) }
            assertFalse(AppState.loggedIn.value)
        }
    }

    @Test fun subscriptionPlansAndReceiptStaysPending() {
        apiLogin("05334445566")
        menu("💳 Profil ve abonelik")
        until { shown("Günlük", sub = true) && shown("Haftalık", sub = true) && shown("Aylık", sub = true) }
        runBlocking { Api.uploadReceipt("DAILY", "application/pdf", "JVBERi0xLjQK", "test") }
        val s = runBlocking { Api.subscription() }
        assertFalse(s.getBoolean("active"))
        assertEquals("PENDING", s.getJSONArray("history").getJSONObject(0).getString("status"))
        assertFalse(runBlocking { Api.me() }.subscriptionActive)
    }

}
