/*
 * Renders a full-screen call overlay from the CallManager state flow and runs microphone-dependent
 * actions only once RECORD_AUDIO is granted. CallOverlay collects the state, draws nothing when it
 * is null, and picks a subtitle and a button row from the phase. Every button calls CallManager
 * directly. rememberWithMic returns a wrapper that runs an action at once if the permission is
 * already held. Otherwise it parks the action until the permission dialog answers. RoundAction
 * draws each circular button with its caption underneath.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tr.com.ixbetia.sofor.AppState
import tr.com.ixbetia.sofor.CallManager

// Arama ekranı: gelen aramada Cevapla/Reddet, diğer durumlarda durum/süre
// + Sessiz/Kapat/Hoparlör. Mikrofon izni burada istenir.
@Composable
fun rememberWithMic(): (() -> Unit) -> Unit {
    val context = LocalContext.current
    // Holds at most one deferred action, so a second request made before the dialog answers
    // replaces the first.
    val pending = remember { androidx.compose.runtime.mutableStateOf<(() -> Unit)?>(null) }
    val permLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        val action = pending.value; pending.value = null
        // The slot is cleared before the result is checked, so a stored action runs at most once,
        // whether the permission is granted or denied.
        if (granted) action?.invoke()
        else AppState.say("Arama için mikrofon iznine \"İzin ver\" demelisin")
    }
    // Keyed on context and launcher so the returned wrapper keeps the same identity across
    // recompositions instead of being rebuilt each time.
    return remember(context, permLauncher) {
        { action: () -> Unit ->
            val have = androidx.core.content.ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.RECORD_AUDIO
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (have) action() else {
                pending.value = action
                permLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}

@Composable
fun CallOverlay() {
    // A null state means there is no call, so the overlay emits nothing and removes itself.
    val ui = CallManager.state.collectAsStateWithLifecycle().value ?: return
    val withMic = rememberWithMic()
    // Holds the current time that the elapsed-time text is computed from, and is refreshed only by
    // the effect below.
    val now = remember { androidx.compose.runtime.mutableLongStateOf(android.os.SystemClock.elapsedRealtime()) }
    // The effect restarts whenever the phase changes. It ticks once a second only while the call
    // is ACTIVE, so in other phases the loop exits immediately and now stops updating.
    androidx.compose.runtime.LaunchedEffect(ui.phase) {
        while (ui.phase == CallManager.Phase.ACTIVE) {
            now.longValue = android.os.SystemClock.elapsedRealtime()
            kotlinx.coroutines.delay(1000)
        }
    }

    val sub = when (ui.phase) {
        CallManager.Phase.INCOMING -> "Uygulama üzerinden arıyor…"
        CallManager.Phase.OUTGOING -> "Aranıyor…"
        CallManager.Phase.CONNECTING -> "Bağlanıyor…"
        CallManager.Phase.ACTIVE -> {
            // Elapsed seconds since startedAt. A missing startedAt gives 0, and negative results
            // are clamped to 0. For example, 125000 ms gives s=125 and the text "02:05". Minutes
            // never roll over into hours, so 3725 s shows "62:05".
            val s = ((now.longValue - (ui.startedAt ?: now.longValue)) / 1000).coerceAtLeast(0)
            "%02d:%02d".format(s / 60, s % 60)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(BrandDark, Brand)))
            .clickable(enabled = false) {},
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Leftover height is split 0.6 to 1 with the spacer below, which places the avatar and
            // name above the vertical centre.
            Spacer(Modifier.weight(0.6f))
            Box(
                Modifier
                    .size(120.dp)
                    .background(Accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first character of the name in upper case; an empty name yields empty
                // text.
                Text(ui.name.take(1).uppercase(), fontSize = 52.sp, fontWeight = FontWeight.ExtraBold, color = Brand)
            }
            Spacer(Modifier.height(20.dp))
            Text(ui.name, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = Color.White.copy(alpha = 0.8f), fontSize = 17.sp, modifier = Modifier.padding(top = 6.dp))
            Spacer(Modifier.weight(1f))

            if (ui.phase == CallManager.Phase.INCOMING) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Rejecting passes the reason "rejected", while the Kapat button in the other
                    // row calls hangup without one.
                    RoundAction("Reddet", "✕", Color.White, highlighted = true) { CallManager.hangup("rejected") }
                    // Accepting goes through withMic, so CallManager.accept runs only after
                    // microphone permission is granted.
                    RoundAction("Cevapla", "📞", Color(0xFF1F9D55), highlighted = false) { withMic { CallManager.accept() } }
                }
            } else {
                val muteLabel = if (ui.muted) "Sesi aç" else "Sessiz"
                val muteIcon = if (ui.muted) "🔇" else "🎙️"
                // An active toggle gets an opaque white circle and an inactive one a translucent
                // white circle; the speaker button below follows the same rule.
                val muteBg = if (ui.muted) Color.White else Color.White.copy(alpha = 0.18f)
                val spkLabel = if (ui.speaker) "Hoparlör" else "Kulaklık"
                val spkIcon = if (ui.speaker) "🔊" else "🔈"
                val spkBg = if (ui.speaker) Color.White else Color.White.copy(alpha = 0.18f)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    RoundAction(muteLabel, muteIcon, muteBg, highlighted = ui.muted) { CallManager.toggleMute() }
                    RoundAction("Kapat", "✕", Color.White, highlighted = true) { CallManager.hangup() }
                    RoundAction(spkLabel, spkIcon, spkBg, highlighted = ui.speaker) { CallManager.toggleSpeaker() }
                }
            }
            Spacer(Modifier.height(36.dp))
        }
    }
}

@Composable
private fun RoundAction(label: String, icon: String, bg: Color, highlighted: Boolean = false, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(76.dp)
                .background(bg, CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // When highlighted, the icon is tinted with the brand colour so it contrasts with the
            // white background these callers pass.
            Text(icon, fontSize = 30.sp, color = if (highlighted) Brand else Color.White)
        }
        Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
    }
}
