/*
 * Checks that MainActivity opens on the splash text and, after 2 s on the test clock, shows both
 * role choices.
 */
package tr.com.ixbetia.sofor

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Starts the server before the rule launches the activity.
     */
    init { TestServer }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun showsSplashThenRoleChoice() {
        rule.onNodeWithText("Yolcu ve Şoför Uygulaması").assertExists()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("Şoför", substring = true).assertExists()
        rule.onNodeWithText("Yolcu", substring = true).assertExists()
    }
}
