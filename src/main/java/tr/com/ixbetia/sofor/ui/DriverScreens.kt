/*
 * The driver-side screens that the root switches between: role choice, login/registration, the
 * home screen with the map, online toggle, offers and the active job, and the drawer menu.
 */
package tr.com.ixbetia.sofor.ui

import android.Manifest
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng
import tr.com.ixbetia.sofor.Api
import tr.com.ixbetia.sofor.ApiException
import tr.com.ixbetia.sofor.AppState
import tr.com.ixbetia.sofor.DriverService
import tr.com.ixbetia.sofor.Job
import tr.com.ixbetia.sofor.Navigator
import tr.com.ixbetia.sofor.PaxState
import tr.com.ixbetia.sofor.Prefs

/** İlk açılış: şoför mü yolcu mu? Seçim Prefs'e yazılır. */
@Composable
fun RoleChoiceScreen() {
    Column(
        Modifier.fillMaxSize().background(Bg).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        KargaLogo(96.dp)
        Spacer(Modifier.height(16.dp))
        Text("KARGA'ya hoş geldin", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Uygulamayı nasıl kullanacaksın?", color = Muted)
        Spacer(Modifier.height(24.dp))
        Button({ PaxState.chooseMode("driver") }, Modifier.fillMaxWidth().height(56.dp)) { Text("🚕 Şoförüm") }
        Spacer(Modifier.height(12.dp))
        OutlinedButton({ PaxState.chooseMode("passenger") }, Modifier.fillMaxWidth().height(56.dp)) { Text("🙋 Yolcuyum") }
    }
}

/** Şoför girişi / kayıt; kayıt merkez onayına düşer (PENDING). */
@Composable
fun LoginScreen() {
    var mode by remember { mutableStateOf(AuthMode.LOGIN) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf(Prefs.lastPhone) }
    var password by remember { mutableStateOf("") }
    var plate by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().background(Bg).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        KargaLogo(80.dp)
        Spacer(Modifier.height(12.dp))
        if (mode == AuthMode.PENDING) {
            Text("Kaydın alındı", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Hesabın merkez onayı bekliyor. Onaylanınca giriş yapabilirsin.", color = Muted)
            TextButton({ mode = AuthMode.LOGIN }) { Text("Girişe dön") }
            return@Column
        }
        Text(if (mode == AuthMode.LOGIN) "Şoför girişi" else "Şoför kaydı", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (mode == AuthMode.REGISTER) OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Ad soyad") })
        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Telefon") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Şifre") },
            visualTransformation = PasswordVisualTransformation())
        if (mode == AuthMode.REGISTER) OutlinedTextField(plate, { plate = it }, Modifier.fillMaxWidth(), label = { Text("Plaka") })
        error?.let { Text(it, color = Err) }
        Spacer(Modifier.height(12.dp))
        Button(
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            onClick = {
                busy = true; error = null
                scope.launch {
                    try {
                        if (mode == AuthMode.LOGIN) {
                            val (token, d) = Api.login(phone.trim(), password)
                            Prefs.lastPhone = phone.trim()
                            AppState.onLoggedIn(token, d)
                        } else {
                            Api.register(name.trim(), phone.trim(), password, plate.trim())
                            mode = AuthMode.PENDING
                        }
                    } catch (e: ApiException) {
                        error = e.message
                    } finally { busy = false }
                }
            },
        ) { Text(if (mode == AuthMode.LOGIN) "Giriş yap" else "Kayıt ol") }
        TextButton({ mode = if (mode == AuthMode.LOGIN) AuthMode.REGISTER else AuthMode.LOGIN; error = null }) {
            Text(if (mode == AuthMode.LOGIN) "Hesabın yok mu? Kayıt ol" else "Hesabın var mı? Giriş yap")
        }
        TextButton({ PaxState.chooseMode("passenger") }) { Text("Yolcu olarak devam et") }
    }
}

/** Ana ekran: harita, çevrimiçi anahtarı, gelen teklif ve aktif iş. */
@Composable
fun HomeScreen(onHistory: () -> Unit, onChat: () -> Unit, onMenu: () -> Unit, onSubscription: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val driver by AppState.driver.collectAsStateWithLifecycle()
    val offer by AppState.offer.collectAsStateWithLifecycle()
    val job by AppState.job.collectAsStateWithLifecycle()
    val zones by AppState.zones.collectAsStateWithLifecycle()
    val myLocState = AppState.myLocation.collectAsStateWithLifecycle()
    val myLoc by myLocState
    val bearing by AppState.myBearing.collectAsStateWithLifecycle()
    val accuracy by AppState.myAccuracy.collectAsStateWithLifecycle()
    val unread by AppState.unreadMessages.collectAsStateWithLifecycle()
    val subActive by AppState.subscriptionActive.collectAsStateWithLifecycle()
    val today by AppState.today.collectAsStateWithLifecycle()
    val finished by AppState.finished.collectAsStateWithLifecycle()
    val routes by Navigator.routes.collectAsStateWithLifecycle()
    val selected by Navigator.selected.collectAsStateWithLifecycle()
    val progress by Navigator.progress.collectAsStateWithLifecycle()
    var follow by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var issueOpen by remember { mutableStateOf(false) }
    val online = driver?.online == true

    LaunchedEffect(Unit) { Navigator.ensureTts(ctx); AppState.refresh() }
    LaunchedEffect(job, myLoc) { Navigator.update(job, myLoc) }
    DisposableEffect(Unit) {
        view.keepScreenOn = Prefs.keepScreenOn
        HomeScreenDisposeEffect(view)
    }

    suspend fun goOnline() {
        try {
            AppState.driver.value = Api.setOnline(true)
            DriverService.start(ctx)
        } catch (e: ApiException) {
            AppState.say(e.message ?: "Hata")
            if (e.status == 402) onSubscription()
        }
    }
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (AppState.hasLocationPermission(ctx)) scope.launch { goOnline() }
        else AppState.say("Konum izni olmadan çevrimiçi olamazsın")
    }

    val j = job
    val target = when {
        j == null -> offer?.let { o -> if (o.lat != null && o.lng != null) LatLng(o.lat, o.lng) else null }
        j.status == "PICKED_UP" -> if (j.dropLat != null && j.dropLng != null) LatLng(j.dropLat, j.dropLng) else null
        else -> if (j.lat != null && j.lng != null) LatLng(j.lat, j.lng) else null
    }
    Box(Modifier.fillMaxSize()) {
        DriverMap(
            me = myLoc?.let { LatLng(it.first, it.second) },
            target = target,
            targetColor = if (j?.status == "PICKED_UP") "#1F9D55" else "#6B0101",
            bottomPadding = 260, topPadding = 120, extraPadding = 40,
            onUserMoved = { follow = false },
            follow = follow,
            modifier = Modifier.fillMaxSize(),
            zones = zones,
            routes = routes,
            selectedRoute = selected,
            navigating = j != null,
            meBearing = bearing,
            meAccuracy = accuracy,
        )
        Column(Modifier.fillMaxWidth().padding(8.dp)) {
            Card {
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onMenu) { Text("☰", fontSize = 22.sp) }
                    Column(Modifier.weight(1f)) {
                        Text(driver?.name ?: "", fontWeight = FontWeight.Bold)
                        Text(if (online) "Çevrimiçi" else "Çevrimdışı", color = if (online) Ok else Muted, fontSize = 13.sp)
                    }
                    Switch(
                        checked = online,
                        enabled = !busy,
                        onCheckedChange = { on ->
                            busy = true
                            scope.launch {
                                if (!on) goOffline(ctx)
                                else if (AppState.hasLocationPermission(ctx)) goOnline()
                                else askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                                busy = false
                            }
                        },
                    )
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                    Text("Bugün: ${today.first} iş · ${fmtMoney(today.second)}", Modifier.weight(1f).clickable(onClick = onHistory), fontSize = 13.sp)
                    Text(if (unread > 0) "💬 Mesajlar ($unread)" else "💬 Mesajlar", Modifier.clickable(onClick = onChat), fontSize = 13.sp,
                        color = if (unread > 0) Err else Color.Unspecified, fontWeight = if (unread > 0) FontWeight.Bold else null)
                }
            }
            if (!subActive) {
                Card(Modifier.fillMaxWidth().padding(top = 8.dp).clickable(onClick = onSubscription)) {
                    Text("Aboneliğin aktif değil, iş alamazsın. Abonelik için dokun.", Modifier.background(WarnBg).fillMaxWidth().padding(12.dp), color = Warn)
                }
            }
            if (!follow) TextButton({ follow = true }) { Text("📍 Konumuma dön") }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp)) {
            val o = offer
            if (j != null) JobCard(j, progress, routes.size, selected, busy, { busy = it }, { issueOpen = true }, myLocState)
            else if (o != null) {
                var now by remember(o.id) { mutableLongStateOf(SystemClock.elapsedRealtime()) }
                LaunchedEffect(o.id) {
                    while (o.secondsLeft(now) > 0) { delay(250); now = SystemClock.elapsedRealtime() }
                    AppState.setOffer(AppState.offer.value) // süresi dolan teklif kalkar
                }
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Yeni iş teklifi", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = Brand)
                        Text(o.address, fontWeight = FontWeight.SemiBold)
                        if (o.dropAddress.isNotBlank()) Text("→ ${o.dropAddress}", color = Muted)
                        o.distanceKm?.let { Text("%.1f km uzakta".format(it), color = Muted) }
                        if (o.note.isNotBlank()) Text("Not: ${o.note}")
                        LinearProgressIndicator(
                            progress = { (o.secondsLeft(now) / o.totalSec).toFloat() },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        )
                        Text("${o.secondsLeft(now).roundToInt()} sn")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton({
                                AppState.setOffer(null)
                                scope.launch { runCatching { Api.rejectOffer(o.id) } }
                            }, Modifier.weight(1f)) { Text("Reddet") }
                            Button(enabled = !busy, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Ok), onClick = {
                                busy = true
                                scope.launch {
                                    try {
                                        val accepted = Api.acceptOffer(o.id)
                                        AppState.setOffer(null)
                                        AppState.job.value = accepted
                                    } catch (e: ApiException) {
                                        AppState.say(e.message ?: "Hata")
                                        if (e.status == 402) onSubscription()
                                    } finally { busy = false }
                                }
                            }) { Text("Kabul et") }
                        }
                    }
                }
            } else if (online) {
                Card(Modifier.fillMaxWidth()) { Text("İş bekleniyor…", Modifier.padding(16.dp), color = Muted) }
            }
        }
    }
    if (issueOpen && j != null) IssueDialog(j) { issueOpen = false }
    finished?.let { f ->
        AlertDialog(
            onDismissRequest = { AppState.finished.value = null },
            confirmButton = { TextButton({ AppState.finished.value = null }) { Text("Tamam") } },
            title = { Text("İş tamamlandı") },
            text = { Text("${f.customerName}\n${f.dropAddress.ifBlank { f.address }}\nÜcret: ${fmtMoney(f.price)}") },
        )
    }
}

/** Aktif iş kartı: adımlar, yol tarifi, rota seçenekleri ve sıradaki adımın kaydırmalı onayı. */
@Composable
private fun JobCard(
    j: Job,
    progress: Navigator.Progress?,
    routeCount: Int,
    selected: Int,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    onIssue: () -> Unit,
    myLocState: androidx.compose.runtime.State<Pair<Double, Double>?>,
) {
    val scope = rememberCoroutineScope()
    val steps = listOf("Kabul edildi", "Müşteriye varıldı", "Müşteri alındı").mapIndexed { i, l ->
        Step(l, i <= listOf("ACCEPTED", "ARRIVED", "PICKED_UP").indexOf(j.status))
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(j.customerName.ifBlank { "Müşteri" }, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text(if (j.status == "PICKED_UP") "→ ${j.dropAddress}" else j.address)
            if (j.note.isNotBlank()) Text("Not: ${j.note}", color = Muted)
            Row { steps.forEach { Text((if (it.done) "✓ " else "○ ") + it.label + "  ", fontSize = 12.sp, color = if (it.done) Ok else Muted) } }
            progress?.let { p ->
                Text(p.step?.let { "${it.text} · ${p.distToStepM.roundToInt()} m" } ?: "Hedefe yaklaşıyorsun", fontWeight = FontWeight.SemiBold)
                Text("Kalan %.1f km · %d dk".format(p.remainingKm, p.remainingMin), color = Muted, fontSize = 13.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ scope.launch { loadRouteAlternatives(j, myLocState) } }) { Text("Alternatif rotalar") }
                for (i in 0 until routeCount) if (routeCount > 1) TextButton({ scope.launch { selectRoute(j, i) } }) {
                    Text("Rota ${i + 1}", fontWeight = if (i == selected) FontWeight.Bold else null)
                }
                Spacer(Modifier.weight(1f))
                TextButton(onIssue) { Text("Sorun", color = Err) }
            }
            val (label, action) = when (j.status) {
                "ACCEPTED" -> "Vardım ›" to suspend { markJobArrived(j) }
                "ARRIVED" -> "Müşteri bindi ›" to suspend { markJobPickedUp(j) }
                else -> "İşi bitir ›" to suspend { completeJob(j) }
            }
            SlideToConfirm(label, !busy) {
                setBusy(true)
                scope.launch {
                    try { action() } catch (e: ApiException) { AppState.say(e.message ?: "Hata") } finally { setBusy(false) }
                }
            }
        }
    }
}

/** Sağa kaydırınca onaylayan düğme; yarıda bırakılırsa geri yaylanır. */
@Composable
private fun SlideToConfirm(label: String, enabled: Boolean, onConfirm: () -> Unit) {
    val offset = remember { mutableFloatStateOf(0f) }
    val anim = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    var width by remember { mutableFloatStateOf(1f) }
    Box(
        Modifier.fillMaxWidth().height(56.dp).padding(top = 8.dp)
            .background(if (enabled) Brand else Muted, RoundedCornerShape(24.dp))
            .pointerInput(enabled, label) {
                width = size.width.toFloat()
                if (enabled) detectHorizontalDragGestures(
                    onDragEnd = {
                        if (offset.floatValue > width * 0.6f) onConfirm()
                        scope.launch { slideToConfirmReset(anim, offset) }
                    },
                ) { _, d -> offset.floatValue = (offset.floatValue + d).coerceIn(0f, width) }
            }
            .clickable(enabled = enabled, onClick = onConfirm),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.offset { IntOffset((if (offset.floatValue > 0f) offset.floatValue else anim.value).roundToInt(), 0) }
            .size(48.dp).background(Color.White, RoundedCornerShape(24.dp)))
        Text(label, Modifier.align(Alignment.Center), color = Color.White, fontWeight = FontWeight.Bold)
    }
}

/** Sorun bildir ya da işi bırak. */
@Composable
private fun IssueDialog(job: Job, onClose: () -> Unit) {
    val mode = remember { mutableStateOf("issue") }
    val type = remember { mutableStateOf("customer_absent") }
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (mode.value == "issue") "Sorun bildir" else "İşi bırak") },
        text = {
            Column {
                Row {
                    TextButton({ mode.value = "issue" }) { Text("Sorun", fontWeight = if (mode.value == "issue") FontWeight.Bold else null) }
                    TextButton({ mode.value = "release" }) { Text("İşi bırak", fontWeight = if (mode.value != "issue") FontWeight.Bold else null) }
                }
                if (mode.value == "issue") listOf("customer_absent" to "Müşteri yok", "address_wrong" to "Adres yanlış", "other" to "Diğer").forEach { (k, l) ->
                    Text((if (type.value == k) "● " else "○ ") + l, Modifier.fillMaxWidth().clickable { type.value = k }.padding(6.dp))
                }
                OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text("Açıklama") })
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { submitIssue(job, onClose, mode, type, text, busy) }
            }) { Text("Gönder") }
        },
        dismissButton = { TextButton(onClose) { Text("Vazgeç") } },
    )
}

/** Yan menü. */
@Composable
fun DrawerContent(go: (String) -> Unit, onCall: () -> Unit, onLogout: () -> Unit) {
    val driver by AppState.driver.collectAsStateWithLifecycle()
    val unread by AppState.unreadMessages.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    ModalDrawerSheet(Modifier.width(290.dp)) {
        Column(Modifier.fillMaxWidth().background(Brand).padding(20.dp)) {
            KargaLogo(56.dp)
            Text(driver?.name ?: "", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text(listOfNotNull(driver?.plate, driver?.phone?.let { fmtPhone(it) }).joinToString(" · "), color = Color.White.copy(0.8f))
        }
        @Composable fun item(label: String, onClick: () -> Unit) =
            Text(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp), fontSize = 16.sp)
        item("🕘 Geçmiş işler") { go("history") }
        item(if (unread > 0) "💬 Mesajlar ($unread)" else "💬 Mesajlar") { go("chat") }
        item("📞 Merkezi ara", onCall)
        item("💳 Profil ve abonelik") { go("subscription") }
        item("📊 Kazançlar") { go("earnings") }
        item("⚙️ Ayarlar") { go("settings") }
        item("❓ Yardım") { go("help") }
        item("⬇️ Güncellemeleri denetle") { scope.launch { checkForUpdates() } }
        HorizontalDivider()
        item("🚪 Çıkış yap", onLogout)
    }
}
