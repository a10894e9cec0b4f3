/*
 * Holds the driver's secondary screens reached from the drawer: past jobs, earnings, settings and
 * help. Each one draws the same brand header with the shared back arrow and calls onBack from it.
 * History and earnings load Api.history once per visit; earnings also shows AppState.today. Every
 * settings switch writes its Prefs flag at once, and the voice switch also updates Navigator.
 */
package tr.com.ixbetia.sofor.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.reflect.KMutableProperty0
import tr.com.ixbetia.sofor.Api
import tr.com.ixbetia.sofor.ApiException
import tr.com.ixbetia.sofor.AppState
import tr.com.ixbetia.sofor.BuildConfig
import tr.com.ixbetia.sofor.Job
import tr.com.ixbetia.sofor.Navigator
import tr.com.ixbetia.sofor.Prefs

/** Brand header with the shared back arrow and a title. */
@Composable
private fun MoreHeader(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Brand).padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // backArrow is passed as the IconButton's content slot itself, so it has to be a
        // composable lambda that takes no arguments. A tap only calls onBack.
        IconButton(onClick = onBack, content = MoreScreensIcons.backArrow)
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Loads the driver's past jobs once per visit; null means still loading (or failed, with err set).
 */
@Composable
private fun rememberHistory(): Pair<List<Job>?, String?> {
    // remember keeps jobs and err across recompositions but not after the screen leaves
    // composition. Each visit therefore starts again from null and loads again.
    var jobs by remember { mutableStateOf<List<Job>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // LaunchedEffect(Unit) starts once when the caller enters composition and is cancelled when it
    // leaves. Recompositions do not restart it.
    LaunchedEffect(Unit) {
        // Only ApiException is caught, and the fixed text is used when the exception has no
        // message. On failure jobs stays null, so callers keep calling Loading, which now shows
        // err instead of the spinner.
        try { jobs = Api.history() } catch (e: ApiException) { err = e.message ?: "Geçmiş yüklenemedi" }
    }
    // An empty list (loaded, nothing there) is kept apart from null (not loaded), and callers
    // branch on that difference.
    return jobs to err
}

/** Spinner while loading, or the error text once loading failed. */
@Composable
private fun Loading(err: String?) {
    Column(Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // err is checked first. Once it is set, the spinner is gone for good, because nothing here
        // loads again.
        if (err != null) Text(err, color = Err) else CircularProgressIndicator()
    }
}

/**
 * This is a shared card: a full-width white box with rounded corners and 14dp of inner padding. It
 * stacks its content in a Column, so several Texts inside it land on separate lines.
 */
@Composable
private fun WhiteBox(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp)) { content() }
}

@Composable
fun HistoryScreen(onBack: () -> Unit) {
    val (jobs, err) = rememberHistory()
    Column(Modifier.fillMaxSize().background(Bg)) {
        MoreHeader("Geçmiş işler", onBack)
        when {
            // jobs is null both while loading and after a failure, and Loading chooses between the
            // spinner and the message by err.
            jobs == null -> Loading(err)
            jobs.isEmpty() -> Text("Henüz geçmiş iş yok.", Modifier.padding(24.dp), color = Muted)
            else -> LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Job ids are the item keys, so they must be unique within the list. Rows then
                // keep their identity when the list changes.
                items(jobs, key = { it.id }) { j ->
                    WhiteBox {
                        Row {
                            // The completion time is shown when there is one, otherwise the
                            // creation time. weight(1f) pushes the status text to the right edge.
                            Text(fmtDateTime(j.completedAt ?: j.createdAt), Modifier.weight(1f), color = Muted, fontSize = 13.sp)
                            // Anything other than a completed job, e.g. CANCELLED, is shown in the err colour.
                            val done = j.status == "COMPLETED"
                            Text(if (done) "Tamamlandı" else "İptal", color = if (done) Ok else Err, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        // The customer name line is left out entirely when it is blank.
                        if (j.customerName.isNotBlank()) Text(j.customerName, fontWeight = FontWeight.SemiBold)
                        // The Ok and Err dot colours mark pickup and drop, the same pair the
                        // passenger form uses for Nereden and Nereye. Long addresses are cut to
                        // one line with an ellipsis.
                        Text("● ${j.address}", color = Ok, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (j.dropAddress.isNotBlank()) {
                            Text("● ${j.dropAddress}", color = Err, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The price line appears only for jobs whose price is non-null.
                        j.price?.let { Text(fmtMoney(it), fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp)) }
                    }
                }
            }
        }
    }
}

@Composable
fun EarningsScreen(onBack: () -> Unit) {
    // collectAsStateWithLifecycle only collects while the screen's lifecycle is at least STARTED.
    // As printed below, first is the job count and second is the money amount.
    val totals by AppState.today.collectAsStateWithLifecycle()
    val (jobs, err) = rememberHistory()
    // refreshToday is requested once per visit, and any new totals arrive through the flow
    // collected above. The history list below is loaded separately by rememberHistory.
    LaunchedEffect(Unit) { AppState.refreshToday() }
    Column(Modifier.fillMaxSize().background(Bg)) {
        MoreHeader("Kazançlar", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.fillMaxWidth().background(Brand, RoundedCornerShape(16.dp)).padding(18.dp)) {
                Text("Bugün", color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                // The headline figure comes from AppState.today, not from the history list. The
                // two cards can therefore differ while either one is still loading.
                Text(fmtMoney(totals.second), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                Text("${totals.first} iş", color = Color.White, fontSize = 15.sp)
            }
            if (jobs == null) Loading(err) else {
                // Same rule as AppState.refreshToday: a job counts on the Istanbul day it was completed.
                val byDay = jobs.filter { it.completedAt != null }.groupBy { dayOf(it.completedAt) ?: "" }
                WhiteBox {
                    Text("Toplam", color = Muted, fontSize = 14.sp)
                    // Every day's jobs are summed, and a missing price counts as 0.0. For example,
                    // prices 120.0, null and 80.0 give a total of 200.0.
                    Text(fmtMoney(byDay.values.sumOf { d -> d.sumOf { it.price ?: 0.0 } }), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    // This counts completed jobs only, including those with no price. With the
                    // example above it shows 3 iş.
                    Text("${byDay.values.sumOf { it.size }} iş", color = Muted)
                }
                Text("Günlere göre", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // With no completed jobs, byDay is empty, so the loop below draws no rows.
                if (byDay.isEmpty()) Text("Henüz tamamlanan iş yok.", color = Muted)
                // yyyy-MM-dd keys sort as text, so descending puts the newest day first.
                for ((day, list) in byDay.toSortedMap(compareByDescending { it })) {
                    Row(
                        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // today() is compared as text against the day key, so it must return the
                        // same form as dayOf for the Bugün label to replace the date.
                        Text(if (day == today()) "Bugün" else day, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        Text("${list.size} iş  ", color = Muted, fontSize = 13.sp)
                        // Each day's sum uses the same rule as the total, treating a null price as
                        // 0.0.
                        Text(fmtMoney(list.sumOf { it.price ?: 0.0 }), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** One switch bound to a Prefs flag; then runs after the flag is written. */
@Composable
private fun PrefSwitch(label: String, flag: KMutableProperty0<Boolean>, then: (Boolean) -> Unit = {}) {
    // The switch reads the flag only when first composed. After that, on changes only through taps
    // on this switch.
    var on by remember { mutableStateOf(flag.get()) }
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 16.sp)
        // The order is local state, then the Prefs property through its reference, then the
        // callback. The callback therefore runs after the new value has been written.
        Switch(checked = on, onCheckedChange = { on = it; flag.set(it); then(it) })
    }
}

/**
 * Each switch gets a property reference such as Prefs::vibrate, so PrefSwitch both reads and
 * writes that Prefs property directly.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Bg)) {
        MoreHeader("Ayarlar", onBack)
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            WhiteBox {
                // Navigator keeps its own copy of the voice flag, so it is updated alongside Prefs.
                PrefSwitch("Sesli yol tarifi", Prefs::voiceNav) { Navigator.voiceOn.value = it }
                // These switches only write their Prefs flag. Any effect they have comes from the
                // code that reads the flag.
                PrefSwitch("Alarm sesi (sessizde de çalar)", Prefs::alarmSound)
                PrefSwitch("Titreşim", Prefs::vibrate)
                PrefSwitch("3D (eğik) harita", Prefs::tilt3d)
                PrefSwitch("Ekranı uyanık tut", Prefs::keepScreenOn)
            }
        }
    }
}

@Composable
fun HelpScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Both numbers are collected as strings, and recomposition shows the call button as soon as
    // phone becomes non-blank.
    val phone by AppState.supportPhone.collectAsStateWithLifecycle()
    val whatsapp by AppState.whatsappPhone.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().background(Bg)) {
        MoreHeader("Yardım", onBack)
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Bir sorun mu var? Merkeze hemen ulaşabilirsin.", fontSize = 16.sp)
            // The support number arrives with the profile; until then the call button is hidden.
            if (phone.isNotBlank()) {
                // ACTION_DIAL opens the dialer with the number filled in and needs no call
                // permission. runCatching catches the exception thrown when no app can handle it,
                // so the tap then does nothing.
                Button(
                    onClick = { runCatching { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(telUri(phone)))) } },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand),
                ) { Text("📞 Destek hattını ara: ${fmtPhone(phone)}") }
            }
            // This button is always shown. Only the digits of whatsapp go into the wa.me path, so
            // "+12 (345) 678" becomes 12345678.
            Button(
                onClick = { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + whatsapp.filter { it.isDigit() }))) } },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Ok),
            ) { Text("💬 WhatsApp ile yaz") }
            // The version name and code are read from BuildConfig at build time.
            Text("KARGA sürüm ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = Muted, fontSize = 13.sp)
        }
    }
}
