/*
 * Numbers every snapshot with a running counter, so a step's text and PNG share a name and sort in
 * the order taken. The test itself follows the real UI path a driver takes, using the compose test
 * clock to get past the splash and the home screen's delays. NATIVE graphics mode gives the decor
 * view real pixels when drawn, and a failing picture is only printed, so the text dump is kept
 * either way.
 */
package tr.com.ixbetia.sofor

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasSetTextAction
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn test -Dtest=Start`), left out of the test run: opens MainActivity
 * against the replacement server and writes a picture and the text of each screen to target/start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * Touching TestServer first starts the server and sets the API address before the rule starts
     * the activity.
     */
    init { TestServer }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Relative to the working directory, so the folder lands under the directory the test run
     * starts in.
     */
    private val out = File("target/start").apply { mkdirs() }
    private var n = 0

    private fun shot(name: String) {
        rule.waitForIdle()
        // Prints the whole unmerged tree of every root, with no depth limit.
        val text = rule.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE)
        // The counter goes up before use, so the first file is "1-splash.txt" and its picture
        // "1-splash.png".
        File(out, "${++n}-$name.txt").writeText(text)
        println("---- $name\n$text")
        runCatching {
            val view = rule.activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The view is drawn on the UI thread into the bitmap.
            rule.runOnUiThread { view.draw(android.graphics.Canvas(bmp)) }
            File(out, "$n-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onFailure { println("no picture: $it") }
    }

    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun start() {
        shot("splash")
        rule.mainClock.advanceTimeBy(2_000)
        shot("role-choice")
        // The update dialog appears only when Updater has found an update, and is dismissed so the
        // role choice can be clicked.
        if (Updater.available.value != null) { shot("update"); rule.onNodeWithText("Daha Sonra").performClick() }
        rule.onNodeWithText("Şoför", substring = true).performClick()
        shot("login")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("05321112233")
        fields[1].performTextInput("1234")
        rule.onNodeWithText("Giriş yap").performClick()
        rule.mainClock.autoAdvance = true
        // Waits for any label containing "Çevrim", then gives the home screen 3 s more before the
        // last snapshot.
        waitFor("Çevrim"); rule.mainClock.advanceTimeBy(3_000)
        shot("home")
    }
}
