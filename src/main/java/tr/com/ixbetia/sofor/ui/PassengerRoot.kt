/*
 * The passenger side of the app, drawn from PaxState. Without a passenger session it shows the
 * name and phone login. With one it polls PaxState while composed and shows either the open (or
 * not yet dismissed) ride with its progress, driver and cancel button, or the request form: pickup
 * and destination picked from PaxApi.places, the fare and the route quote, and a note. A second
 * tab lists past rides. Direct PaxApi calls run on the IO dispatcher; the shared helpers that show
 * toasts run on the main scope, as PaxState itself does.
 */
package tr.com.ixbetia.sofor.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tr.com.ixbetia.sofor.AppState
import tr.com.ixbetia.sofor.Fare
import tr.com.ixbetia.sofor.GeoHit
import tr.com.ixbetia.sofor.PaxApi
import tr.com.ixbetia.sofor.PaxPlace
import tr.com.ixbetia.sofor.PaxState
import tr.com.ixbetia.sofor.Prefs
import tr.com.ixbetia.sofor.Quote
import tr.com.ixbetia.sofor.Ride

/** Forgets the chosen role, so the root shows the role choice again. */
private fun changeRole() {
    // The role is cleared in two places: the stored Prefs value and the live PaxState.mode flow.
    Prefs.mode = null
    PaxState.mode.value = null
}

@Composable
fun PassengerRoot() {
    // When loggedIn is false, the function returns right after PaxLogin. None of the flows below
    // are collected and the polling effect is not entered. Logging out therefore also disposes
    // that effect.
    val loggedIn by PaxState.loggedIn.collectAsStateWithLifecycle()
    if (!loggedIn) { PaxLogin(); return }
    val ride by PaxState.ride.collectAsStateWithLifecycle()
    val dismissed by PaxState.dismissedId.collectAsStateWithLifecycle()
    val anns by PaxState.announcements.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen tab across configuration changes. Only the keys "ride" and
    // "history" are ever set.
    var tab by rememberSaveable { mutableStateOf("ride") }
    // Polling lives exactly as long as the logged-in passenger UI is composed.
    DisposableEffect(Unit) {
        PaxState.startPolling()
        // The result of PassengerRootOnDispose() is the DisposableEffect's dispose handle, which
        // Compose runs when this UI leaves composition.
        PassengerRootOnDispose()
    }
    Column(Modifier.fillMaxSize().background(Bg)) {
        Row(Modifier.fillMaxWidth().background(Brand).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("KARGA", Modifier.weight(1f), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            TextButton(onClick = ::changeRole) { Text("Rol değiştir", color = Color.White) }
            TextButton(onClick = { PaxState.logout() }) { Text("Çıkış", color = Color.White) }
        }
        Row(Modifier.fillMaxWidth().background(Color.White)) {
            // Each pair is a tab key and its label. Tapping a label stores its key, and the
            // selected one is drawn bold in Brand.
            for ((key, label) in listOf("ride" to "Yolculuk", "history" to "Geçmiş")) {
                Text(
                    label,
                    Modifier.weight(1f).clickable { tab = key }.padding(12.dp),
                    color = if (tab == key) Brand else Muted,
                    fontWeight = if (tab == key) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
        // ride is copied into a local val, because a delegated property cannot be smart-cast in
        // the when below.
        val r = ride
        // The branch order matters: the history tab wins first, then the card, then the form. A
        // closed ride with id 7 shows the card while dismissed is 5, and the form once dismissed
        // is 7.
        when {
            tab == "history" -> PaxHistory()
            // A finished ride stays on screen until the passenger closes it, which stores its id.
            r != null && (r.isOpen || r.id != dismissed) -> RideCard(r)
            else -> RequestForm()
        }
    }
    // The dialog is placed after the Column, so it can appear over whichever tab is open. markSeen
    // receives whatever value the dialog passes back.
    AnnouncementDialog(anns) { PaxState.markSeen(it) }
}

@Composable
private fun PaxLogin() {
    // This scope belongs to the login screen's composition, so leaving it cancels a running
    // loginAttempt.
    val scope = rememberCoroutineScope()
    // The fields are prefilled from the saved name and phone, which are read once when the screen
    // is first composed.
    val name = remember { mutableStateOf(Prefs.paxName) }
    val phone = remember { mutableStateOf(Prefs.paxPhone) }
    // error and busy are kept as MutableState holders rather than delegated vars. loginAttempt
    // then receives the holders themselves and can update them from the coroutine.
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(Bg).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        KargaLogo(96.dp)
        Text("Yolcu girişi", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Adın") }, singleLine = true)
        OutlinedTextField(
            phone.value, { phone.value = it }, Modifier.fillMaxWidth(), label = { Text("Telefon") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        // The error line exists only while error holds text. It is cleared on each new attempt.
        error.value?.let { Text(it, color = Err) }
        // busy is set before launching and disables the button, so repeated taps cannot start a
        // second attempt. Nothing here sets busy back, which leaves that to loginAttempt.
        Button(
            onClick = {
                // Same message the server gives for a missing name or phone.
                if (name.value.isBlank() || phone.value.isBlank()) { error.value = "Ad ve telefon gerekli"; return@Button }
                error.value = null
                busy.value = true
                scope.launch { loginAttempt(name, phone, error, busy) }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Brand),
        ) { Text(if (busy.value) "Giriş yapılıyor…" else "Giriş yap") }
        TextButton(onClick = ::changeRole) { Text("Rol değiştir", color = Muted) }
    }
}

@Composable
private fun RequestForm() {
    val ctx = LocalContext.current
    // from and to live in remember. Switching to the history tab takes RequestForm out of
    // composition, so both choices are lost.
    var from by remember { mutableStateOf<PaxPlace?>(null) }
    var to by remember { mutableStateOf<PaxPlace?>(null) }
    // "from" or "to" while the place search is open for that end.
    var picking by remember { mutableStateOf<String?>(null) }
    var fare by remember { mutableStateOf<Fare?>(null) }
    var quote by remember { mutableStateOf<Quote?>(null) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The tariff is fetched once per composition on the IO dispatcher. Any failure leaves fare
    // null and hides the tariff lines.
    LaunchedEffect(Unit) { fare = runCatching { withContext(Dispatchers.IO) { PaxApi.fare() } }.getOrNull() }
    // The effect is keyed on both ends, so changing either one cancels a quote request in flight
    // and starts again.
    LaunchedEffect(from, to) {
        // The old quote is cleared first, so a price for the previous pair is not shown while
        // loading or when one end is missing.
        quote = null
        val a = from ?: return@LaunchedEffect
        val b = to ?: return@LaunchedEffect
        // A failed quote leaves quote null, which hides the price card.
        quote = runCatching { withContext(Dispatchers.IO) { PaxApi.quote(a, b) } }.getOrNull()
    }
    val end = picking
    // While a search is open it replaces the whole form through the early return. RequestForm
    // itself stays composed, so from, to, fare and quote keep their values.
    if (end != null) {
        // end was captured when the search opened, and it decides which field the picked hit
        // fills. Closing without a pick only clears picking.
        PlaceSearch(if (end == "from") "Nereden?" else "Nereye?", { picking = null }) { hit ->
            val p = PaxPlace(hit.lat, hit.lng, hit.label)
            if (end == "from") from = p else to = p
            picking = null
        }
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PlaceField("Nereden", from, Ok) { picking = "from" }
        PlaceField("Nereye", to, Err) { picking = "to" }
        // The tariff line shows the base fare with the kilometres it covers and the price per
        // kilometre. The rush line appears only when rushNow is set.
        fare?.let { f ->
            Text("Açılış ${fmtMoney(f.base)} (ilk ${f.baseKm} km), km başı ${fmtMoney(f.perKm)}", color = Muted, fontSize = 13.sp)
            if (f.rushNow) Text("Yoğun saat (${f.rushHours}): +${fmtMoney(f.rushExtra)}", color = Warn, fontSize = 13.sp)
        }
        quote?.let { q ->
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp)) {
                Text(fmtMoney(q.price), fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                // String.format uses the default locale. For 12.34 km and 18 minutes it prints
                // "12.3 km · ~18 dk", or "12,3" under a Turkish locale.
                Text("%.1f km · ~%d dk".format(q.distanceKm, q.durationMin), color = Muted)
                if (q.rush) Text("Yoğun saat farkı dahil: +${fmtMoney(q.rushExtra)}", color = Warn, fontSize = 13.sp)
            }
        }
        OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text("Şoföre not (isteğe bağlı)") })
        // a and b are read again so they can be smart-cast, even though enabled already requires
        // both. The submit runs on AppState.scope rather than a scope owned by this form, and
        // nothing here sets busy back.
        Button(
            onClick = {
                val a = from ?: return@Button
                val b = to ?: return@Button
                busy.value = true
                AppState.scope.launch { submitPaxRequest(a, b, ctx, note, busy) }
            },
            enabled = from != null && to != null && !busy.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Brand),
        ) { Text(if (busy.value) "Gönderiliyor…" else "Taksi çağır", fontSize = 17.sp) }
    }
}

@Composable
private fun PlaceField(label: String, place: PaxPlace?, dot: Color, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area also responds to taps. The chosen place
    // is shown through shortAddress, or a prompt while it is null.
    Row(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("● ", color = dot)
        Column {
            Text(label, color = Muted, fontSize = 12.sp)
            Text(place?.let { shortAddress(it.address) } ?: "Adres ara…", fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun PlaceSearch(title: String, onClose: () -> Unit, onPick: (GeoHit) -> Unit) {
    var q by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<GeoHit>>(emptyList()) }
    // Keyed on the text, so each keystroke cancels the previous wait and only a pause searches.
    LaunchedEffect(q) {
        // Text that is under two characters after trimming clears the results and sends no
        // request. For example, " a " trims to "a".
        if (q.trim().length < 2) { hits = emptyList(); return@LaunchedEffect }
        // The 300 ms wait is cancelled whenever q changes again, so only a pause in typing reaches
        // the request.
        delay(300)
        // The trimmed text is what gets sent. A failed request gives an empty list, not an error.
        hits = runCatching { withContext(Dispatchers.IO) { PaxApi.places(q.trim()) } }.getOrDefault(emptyList())
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onClose) { Text("Vazgeç") }
        }
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), placeholder = { Text("Mahalle, cadde, yer adı…") }, singleLine = true)
        val list = hits
        // The row content is rebuilt only when the hit list or onPick changes.
        val row = remember(list, onPick) { PlaceHitItem(list, onPick) }
        LazyColumn(Modifier.fillMaxSize()) {
            // There is one item per hit. Its key joins lat, lng and label with commas.
            items(
                list.size,
                key = KeyOfItem({ "${it.lat},${it.lng},${it.label}" }, list),
                contentType = ContentTypeOfItem(NullContentType, list),
            ) { i -> with(row) { Content(i) } }
        }
    }
}

@Composable
private fun RideCard(r: Ride) {
    val ctx = LocalContext.current
    // cancelling disables the cancel button while a cancel request is running.
    var cancelling by remember { mutableStateOf(false) }
    // Each later step implies the earlier ones, so a step is done once the status reaches it.
    val at = listOf("ACCEPTED", "ARRIVED", "PICKED_UP", "COMPLETED").indexOf(r.status)
    // at is -1 for a status not in the list, such as NO_DRIVER or CANCELLED, so no step is ticked.
    // PICKED_UP gives at = 2 and ticks the first three steps.
    val steps = listOf("Şoför yolda", "Şoför geldi", "Yolculuk başladı", "Tamamlandı").mapIndexed { i, l -> Step(l, i <= at) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // NO_DRIVER is checked before searching, so it wins when both hold. Otherwise the title is
        // the label of the last finished step, or the raw status if no step is finished.
        val title = when {
            r.status == "NO_DRIVER" -> "Şu an müsait şoför yok, aranmaya devam ediliyor"
            r.searching -> "Şoför aranıyor…"
            r.status == "CANCELLED" -> "Yolculuk iptal edildi"
            r.status == "COMPLETED" -> "Yolculuk tamamlandı"
            else -> steps.lastOrNull { it.done }?.label ?: r.status
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spinner shows only while searching is true.
            if (r.searching) CircularProgressIndicator(Modifier.padding(end = 12.dp))
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = if (r.status == "CANCELLED") Err else Color.Unspecified)
        }
        // A cancelled ride hides the step list entirely.
        if (r.status != "CANCELLED") for (s in steps) Text((if (s.done) "✓ " else "○ ") + s.label, color = if (s.done) Ok else Muted)
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp)) {
            Text("● ${r.address}", color = Ok)
            Text("● ${r.dropAddress}", color = Err)
            r.price?.let { Text(fmtMoney(it), fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp)) }
        }
        // The driver card appears only once the ride has a driver.
        r.driver?.let { d ->
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp)) {
                Text(d.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(d.plate, color = Muted)
                // During PICKED_UP the estimate is time to the destination. Before that, it is the
                // driver's time to reach the passenger.
                r.etaMin?.let { Text(if (r.status == "PICKED_UP") "Varışa ~$it dk" else "Şoför ~$it dk içinde yanında", color = Brand2) }
                // The call button is hidden when the driver's phone is blank. It uses the same
                // ACTION_DIAL pattern as the help screen.
                if (d.phone.isNotBlank()) OutlinedButton(
                    onClick = { runCatching { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(telUri(d.phone)))) } },
                    modifier = Modifier.padding(top = 8.dp),
                ) { Text("📞 Şoförü ara") }
            }
        }
        if (r.isOpen) {
            // cancelling is set before launching and cleared after cancelActiveRide returns. The
            // coroutine runs on AppState.scope, not on this card's composition.
            OutlinedButton(
                onClick = { cancelling = true; AppState.scope.launch { cancelActiveRide(r, ctx); cancelling = false } },
                enabled = !cancelling,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Yolculuğu iptal et", color = Err) }
        } else {
            // Storing this id makes PassengerRoot's check r.id != dismissed false for this closed
            // ride, so the request form comes back.
            Button(
                onClick = { PaxState.dismissedId.value = r.id },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Brand),
            ) { Text("Yeni yolculuk") }
        }
    }
}

@Composable
private fun PaxHistory() {
    // null means the list is still loading.
    var rides by remember { mutableStateOf<List<Ride>?>(null) }
    // Any failure becomes an empty list, so an error looks the same as having no rides. The list
    // loads again each time the history tab is opened, because PaxHistory leaves composition when
    // the tab changes.
    LaunchedEffect(Unit) { rides = runCatching { withContext(Dispatchers.IO) { PaxApi.history() } }.getOrDefault(emptyList()) }
    val list = rides
    when {
        list == null -> CircularProgressIndicator(Modifier.padding(40.dp))
        list.isEmpty() -> Text("Henüz yolculuğun yok.", Modifier.padding(24.dp), color = Muted)
        else -> LazyColumn(contentPadding = PaddingValues(12.dp)) {
            // keyOf maps an index to its ride id.
            val keyOf = PaxHistoryKeyOf({ it.id }, list)
            // The !! requires keyOf to give a non-null key for every index.
            items(list.size, key = { keyOf(it)!! }, contentType = PaxHistoryContentTypeOf(PaxHistoryNullContentType(), list)) { i ->
                PaxHistoryItem(i, list[i])
            }
        }
    }
}
