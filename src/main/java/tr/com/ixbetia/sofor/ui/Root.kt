/*
 * Holds the app's root composable, which wraps App in SoforTheme, along with a branded splash
 * screen and an update dialog driven by Updater's state flows. UpdatePrompt collects three flows:
 * the available update info, the download progress and a postponed flag. It draws nothing until
 * info is non-null. Optional updates can be postponed, which hides the dialog. Forced ones cannot
 * be dismissed. Pressing the update button starts downloadAndInstall, and while progress is
 * non-null the button is disabled and a progress bar is shown.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import tr.com.ixbetia.sofor.Updater

/** Kök tema. */
@Composable
fun SoforRoot() {
    SoforTheme { App() }
}

/** Uygulama içeriği: oturum, mod ve ekran seçimi AppContent'te. */
@Composable
fun App() = AppContent.root()

/**
 * Açılış (splash) ekranı: logo + uygulama adı.
 */
@Composable
internal fun SplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize().background(Brand).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The two equally weighted spacers split the leftover height, so the logo and texts sit
        // vertically centred even though the arrangement is Top.
        Spacer(Modifier.weight(1f))
        KargaLogo(120.dp)
        Spacer(Modifier.size(16.dp))
        Text("KARGA", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
        Text("Yolcu ve Şoför Uygulaması", color = Color.White.copy(0.8f), fontSize = 16.sp)
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Yeni sürüm varsa gösterilen güncelleme iletişim kutusu.
 * - Zorunlu güncelleme → "Şimdi Güncelle" (iptal yok, dışarı dokunma kapalı).
 * - Normal yeni sürüm → "Daha Sonra" güncellemeyi erteler.
 * İndirme sırasında % ilerleme gösterilir.
 */
@Composable
fun UpdatePrompt() {
    val context = LocalContext.current
    val info by Updater.available.collectAsStateWithLifecycle()
    val progress by Updater.progress.collectAsStateWithLifecycle()
    val postponed by Updater.postponed.collectAsStateWithLifecycle()
    // The launched download runs in a scope tied to UpdatePrompt's place in the composition, so it
    // is cancelled if UpdatePrompt leaves the composition.
    val scope = rememberCoroutineScope()

    // With no published update info the function returns before any dialog is composed.
    val u = info ?: return
    val forced = Updater.isForced(u)
    // The postponed flag only hides optional updates; a forced update keeps showing even after
    // postponed was set true.
    if (postponed && !forced) return

    // When forced, back press and outside taps are disabled and no dismiss button is drawn, so
    // updating is the only action offered.
    AlertDialog(
        onDismissRequest = { if (!forced) Updater.postponed.value = true },
        properties = DialogProperties(dismissOnBackPress = !forced, dismissOnClickOutside = !forced),
        confirmButton = {
            TextButton(
                enabled = progress == null,
                onClick = { scope.launch { Updater.downloadAndInstall(context) } },
            ) { Text("Şimdi Güncelle") }
        },
        dismissButton = {
            if (!forced) TextButton(
                onClick = { Updater.postponed.value = true },
            ) { Text("Daha Sonra") }
        },
        title = { Text(if (forced) "Güncelleme gerekli" else "Yeni sürüm: ${u.name}") },
        text = {
            Column {
                Text(if (forced) "Bu sürüm artık desteklenmiyor. Devam etmek için uygulamayı güncelle."
                     else "KARGA uygulamasının yeni sürümü hazır.")
                // Notes that are empty or only whitespace are skipped together with their spacer.
                if (u.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(u.notes, fontSize = 14.sp, color = Muted)
                }
                // Progress is treated as a fraction from 0 to 1. For example, p = 0.437 becomes
                // 43.7, which toInt truncates to 43, so the text shows "%43".
                progress?.let { p ->
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth().height(6.dp))
                    Text("İndiriliyor… %${(p * 100).toInt()}", fontSize = 13.sp, color = Muted)
                }
            }
        },
    )
}
