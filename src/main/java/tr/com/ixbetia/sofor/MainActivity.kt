/*
 * The single activity. It hosts SoforRoot, tracks whether the app is in the foreground and turns
 * the message notification's extra into an openChatRequest that the root composable consumes.
 * On Android 13+ it asks for notification permission once at start.
 */
package tr.com.ixbetia.sofor

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.flow.MutableStateFlow
import tr.com.ixbetia.sofor.ui.SoforRoot

class MainActivity : ComponentActivity() {
    companion object {
        const val EXTRA_OPEN_CHAT = "openChat"

        /** True between onResume and onPause. */
        @Volatile var inForeground = false

        /** Set by the message notification; the root composable opens chat and resets it. */
        val openChatRequest = MutableStateFlow(false)
    }

    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity replays its old intent, so the extra counts only on a fresh start.
        if (savedInstanceState == null) handleIntent(intent)
        if (Build.VERSION.SDK_INT >= 33 && !AppState.hasNotificationPermission(this))
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent { SoforRoot() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        inForeground = true
    }

    override fun onPause() {
        inForeground = false
        super.onPause()
    }

    private fun handleIntent(i: Intent?) {
        if (i?.getBooleanExtra(EXTRA_OPEN_CHAT, false) == true) openChatRequest.value = true
    }
}
