/*
 * Turns a job's current leg into turn-by-turn guidance. update picks the pickup or drop target
 * from the job status and starts a route fetch when the job/leg key changes. It then projects the
 * latest position onto the selected route to derive the next step, remaining distance and minutes,
 * spoken cues and a throttled progress POST. All UI-facing state is exposed through
 * MutableStateFlows. cum and stepIdx belong to the selected route, so prepare must run whenever
 * routes or selected change, and clear resets everything, including the server record once one was
 * posted.
 */
package tr.com.ixbetia.sofor

import android.content.Context
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Sürüş navigasyonu: sunucudan gidilecek rota (pickup/drop), konuma göre bir sonraki
// yol talimatı ve sesli anlatım.
object Navigator {
    /**
     * Server routes for the current key; selected indexes into this list.
     */
    val routes = MutableStateFlow<List<RouteInfo>>(emptyList())
    val selected = MutableStateFlow(0)
    val progress = MutableStateFlow<Progress?>(null)
    val loading = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    val voiceOn = MutableStateFlow(Prefs.voiceNav)
    val leg = MutableStateFlow<String?>(null) // "pickup" | "drop" — rotayı güdülen aşama

    /**
     * step is null when no step lies ahead of the nearest route index.
     */
    data class Progress(val step: RouteStep?, val distToStepM: Double, val remainingKm: Double, val remainingMin: Int)

    /**
     * "jobId:leg" of the route being fetched or shown; null makes the next update fetch again.
     */
    private var key: String? = null
    /**
     * Only one fetch runs at a time; a concurrent call returns at once without queuing, and a
     * skipped first fetch clears the key so that a later update fetches it.
     */
    @Volatile private var fetching = false
    /**
     * Start time of the last fetch, used for the 8 s spacing between reroutes.
     */
    private var lastFetch = 0L
    private var offCount = 0   // art arda çizgiden uzak konum sayısı

    // Şimdiki konum güdüm çizgisinin üstüne yapıştırılır (GPS sıçramasını gizle); bearing de
    // aynı projeksiyondan (çizgi yönü). null: çizgiye 40 m'den uzak, yapışmadı.
    val snapped = MutableStateFlow<Pair<Double, Double>?>(null)
    /**
     * Degrees clockwise from north in 0..360, taken from the snapped segment's direction.
     */
    val snappedBearing = MutableStateFlow<Float?>(null)

    private var navPosted = false                 // hiç POST yaptık mı (clear→null gerekir mi)
    private var lastNavPost = 0L
    @Volatile internal var navCoordsSentSig = ""  // bu coords gövdesi merkeze iletildi
    private var navRouteSig = ""                  // in-memory POST throttle anahtarı

    /**
     * Posts at most every 30 s unless the route signature changed or the server has not yet
     * confirmed this coords body.
     */
    private fun postNav(job: Job, legName: String, r: RouteInfo, p: Progress) {
        val now = SystemClock.elapsedRealtime()
        val sig = "${job.id}:$legName:${r.index}:${r.coords.size}"
        val changed = sig != navRouteSig
        val coordsKey = "${job.id}:$legName:${r.index}:${r.coords.size}"
        val needCoords = coordsKey != navCoordsSentSig   // merkezde bu rota çizgisi var mı
        if (!needCoords && !changed && now - lastNavPost < 30_000) return
        // Signature and time are set before the request completes, but navCoordsSentSig only
        // changes on success, so coords are retried on the next call.
        navRouteSig = sig
        lastNavPost = now
        val body = org.json.JSONObject()
            .put("jobId", job.id).put("leg", legName)
            .put("remainingKm", p.remainingKm).put("remainingMin", p.remainingMin)
        if (needCoords) {
            // çizgiyi seyrelt (~≤400 nokta), son nokta her zaman kalır
            val s = maxOf(1, r.coords.size / 400)
            val arr = org.json.JSONArray()
            r.coords.filterIndexed { i, _ -> i % s == 0 || i == r.coords.lastIndex }
                .forEach { arr.put(org.json.JSONArray().put(it.first).put(it.second)) }
            body.put("coords", arr)
        }
        // Next instruction text is capped at 300 characters.
        p.step?.let { body.put("next", it.text.take(300)).put("nextDistanceM", p.distToStepM) }
        navPosted = true
        AppState.scope.launch {
            try {
                Api.sendNav(body)
                if (needCoords) navCoordsSentSig = coordsKey   // merkez bu rotayı aldı
            } catch (e: ApiException) {
                if (e.status == 409) navCoordsSentSig = ""   // 409: coords sonraki turda yeniden gönderilir
            }
        }
    }
    // adım başına okunmuş duyuru anahtarları (uzak / şimdi, her biri bir kez)
    private val announced = HashSet<String>()
    private var cum = DoubleArray(0)      // her koordinata kadar kümülatif metre
    private var stepIdx = IntArray(0)     // adım başına en yakın güzergâh indeksi

    /**
     * Set only by the init callback, when the engine started and Turkish data is usable.
     */
    private var ttsReady = false
    private var tts: TextToSpeech? = null

    private fun speak(text: String) {
        if (!voiceOn.value || !ttsReady || tts == null) return
        // QUEUE_FLUSH cuts off any unfinished announcement.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nav")
    }

    /**
     * Creates the engine once from the application context; speak drops text until the callback
     * marks it ready.
     */
    fun ensureTts(ctx: Context) {
        if (tts != null) return
        tts = TextToSpeech(ctx.applicationContext) { st ->
            if (st == TextToSpeech.SUCCESS) {
                val r = tts?.setLanguage(Locale("tr", "TR"))
                ttsReady = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED
            }
        }
    }

    // Rota anahtarını ve geri çekilme durumunu sıfırla → sonraki update hemen fetch eder.
    fun invalidate() { key = null; trialCount = 0; nextTrialAt = 0L; lastFailedKey = null }

    /**
     * Resets the failure backoff as well, so a later active job fetches at once.
     */
    private fun clear() {
        // Daha önce POST yapıldıysa merkezdeki navigasyon kaydını temizle.
        if (navPosted) {
            navPosted = false; navRouteSig = ""; navCoordsSentSig = ""
            AppState.scope.launch { runCatching { Api.sendNav(null) } }
        }
        key = null; trialCount = 0; nextTrialAt = 0L; lastFailedKey = null; leg.value = null
        snapped.value = null; snappedBearing.value = null; routes.value = emptyList()
        progress.value = null; error.value = null
    }

    /**
     * The drop leg uses the drop coordinates, any other leg the job's own lat/lng; null when
     * either half is missing.
     */
    private fun target(job: Job, legName: String): Pair<Double, Double>? = if (legName == "drop") {
        if (job.dropLat != null && job.dropLng != null) job.dropLat to job.dropLng else null
    } else {
        if (job.lat != null && job.lng != null) job.lat to job.lng else null
    }

    // Başlarken + konum güncellemelerinde çağrılır.
    // Başarısız rota çağrıları üssel geri çekilmeyle tekrar denenir: erişilemeyen hedef
    // her konum güncellemesinde route servisini yeniden çağırmasın.
    private var trialCount = 0
    private var nextTrialAt = 0L
    private var lastFailedKey: String? = null

    suspend fun update(job: Job?, me: Pair<Double, Double>?) {
        if (job == null || !job.isActive) { clear(); return }
        // PICKED_UP means heading to the drop; every other active status means heading to the
        // pickup.
        val legName = if (job.status == "PICKED_UP") "drop" else "pickup"
        val tgt = target(job, legName)
        if (tgt == null) { clear(); return }
        leg.value = legName
        val k = "${job.id}:$legName"
        // On a new key the fetch is launched in the background, and the code below keeps working
        // with whatever routes currently holds.
        if (k != key) {
            // Başarısız hedef için üssel geri çekilme süresi içinde tekrar deneme
            if (k == lastFailedKey && SystemClock.elapsedRealtime() < nextTrialAt) return
            key = k; announced.clear(); offCount = 0; error.value = null
            // Without a position the key is reset, so a later update that has one tries again.
            if (me == null) { key = null; return }   // konum yokken fetch yok
            AppState.scope.launch { fetch(tgt, me, reroute = false, k = k) }
        }
        val r = routes.value.getOrNull(selected.value) ?: return
        if (me == null || r.coords.size < 2) return

        // nearest scans every coordinate; the distance to the line is taken from the segments
        // beside the nearest one.
        val nearIdx = nearest(r.coords, me).first
        val distToLine = snapToRoute(r.coords, nearIdx, me)
        // Uzaklaşma → yeniden hesaplama. Art arda 2 sapma + ≥8 sn aralık: köşede tek bir
        // GPS sıçraması route servisini tekrar tekrar çağırmasın.
        if (distToLine > 70.0) {
            offCount++
            if (offCount >= 2 && SystemClock.elapsedRealtime() - lastFetch > 8_000) {
                offCount = 0
                AppState.scope.launch { fetch(tgt, me, reroute = true, k = k) }
                return
            }
        } else {
            offCount = 0
        }

        val total = cum.lastOrNull() ?: 0.0
        val cumNear = if (nearIdx in cum.indices) cum[nearIdx] else 0.0
        // Bir sonraki adım: güzergâh indeksi şimdiki konumun ilerisinde kalan ilk adım
        var si = -1
        // First step whose route index lies strictly beyond nearIdx; if none, si stays -1, step is
        // null and the distance falls back to distance to the end.
        for (i in stepIdx.indices) if (stepIdx[i] > nearIdx) { si = i; break }
        val step = r.steps.getOrNull(si)
        // Example: cum at the step's index 1200 m and cumNear 900 m give 300 m to the step.
        val toStep = if (si >= 0) (((if (stepIdx[si] in cum.indices) cum[stepIdx[si]] else total) - cumNear).coerceAtLeast(0.0)) else (total - cumNear)
        val toEnd = (total - cumNear).coerceAtLeast(0.0)
        // Share of the route still ahead; e.g. 3 km left of 12 km gives 0.25, so a 20 min route
        // shows 5 min.
        val coverage = if (total > 0) toEnd / total else 0.0

        val up = Progress(
            step = step,
            distToStepM = toStep,
            remainingKm = toEnd / 1000.0,
            remainingMin = ((r.durationMin * coverage).roundToInt()).coerceAtLeast(if (toEnd > 30) 1 else 0)
        ).also { progress.value = it }
        postNav(job, legName, r, up)

        // Sesli duyuru: uzakta bir kez (50 m'ye yuvarlanmış mesafeyle), manevrada bir kez.
        if (step != null) {
            val sk = "${r.index}:$si"
            // Far cue between 60 and 350 m, rounded to 50 m: 237 m → 4.74 → 5 → "250 metre sonra".
            // Each cue plays once per route index and step; nothing is spoken between 45 and 60 m.
            if (toStep < 350.0 && toStep > 60.0 && announced.add("$sk:far"))
                speak("${((toStep / 50.0).roundToInt() * 50).coerceAtLeast(50)} metre sonra, ${step.text}")
            else if (toStep <= 45.0 && announced.add("$sk:now"))
                speak(step.text)
        }
    }

    private suspend fun fetch(tgt: Pair<Double, Double>, me: Pair<Double, Double>, reroute: Boolean, k: String) {
        if (fetching) { if (!reroute && key == k) key = null; return }
        fetching = true
        loading.value = true
        lastFetch = SystemClock.elapsedRealtime()
        try {
            val r = Api.routes(tgt.first, tgt.second, me.first, me.second, alternatives = false)
            // A result for a key that has since changed is dropped; finally still clears the
            // flags.
            if (key != k) return   // bu arada iş/aşama değişti
            // Clearing announced lets the new route's steps be spoken again.
            routes.value = r; selected.value = 0; announced.clear(); prepare(); error.value = null
            trialCount = 0; nextTrialAt = 0L; lastFailedKey = null
            if (reroute) speak("Rota yeniden hesaplandı")
        } catch (e: ApiException) {
            error.value = e.message
            // n is the count before the increment: n = 0 → 3 s, 1 → 6 s, 2 → 12 s, 3 → 24 s, n ≥ 4
            // → 48 s.
            val n = trialCount++
            lastFailedKey = k
            // 3 sn'den başlayıp ikiye katlanan, en fazla 60 sn bekleme
            nextTrialAt = SystemClock.elapsedRealtime() + minOf(60_000L, (1L shl minOf(n, 4)) * 3_000L)
            // Clearing the key lets a later update retry once nextTrialAt has passed, unless the
            // key already moved on.
            if (key == k) key = null
            return
        } finally {
            loading.value = false
            fetching = false
        }
        // After a reroute no alternatives are requested.
        if (reroute) return
        // Alternatifleri arka planda al; kullanıcı henüz başka rota seçmediyse listeyi genişlet.
        AppState.scope.launch {
            // A second request with alternatives; any failure is silently ignored.
            val list = runCatching { Api.routes(tgt.first, tgt.second, me.first, me.second, alternatives = true) }
                .getOrNull() ?: return@launch
            // Applied only if the key is unchanged, the user is still on route 0 and there is more
            // than one route.
            if (key == k && selected.value == 0 && list.size > 1) {
                routes.value = list
                prepare()
            }
        }
    }

    suspend fun loadAlternatives(job: Job, me: Pair<Double, Double>?) {
        // Always targets the drop coordinates, resets the selection to 0 and reports errors to the
        // user instead of error.
        val tgt = target(job, "drop") ?: return
        if (me == null) { AppState.say("Konumun henüz bilinmiyor"); return }
        loading.value = true
        try {
            val r = Api.routes(tgt.first, tgt.second, me.first, me.second, alternatives = true)
            selected.value = 0; routes.value = r; prepare()
        } catch (e: ApiException) {
            AppState.say(e.message ?: "Rota alınamadı")
        } finally { loading.value = false }
    }

    // Alternatifi seç: UI + yönlendirme hemen geçsin; teslim aşamasında seçim merkeze bildirilir.
    suspend fun select(job: Job, i: Int) {
        // Out-of-range indexes are ignored. The local switch happens first, so a failed
        // chooseRoute keeps it; on success the server's job replaces AppState.job.
        val r = routes.value.getOrNull(i) ?: return
        selected.value = i; announced.clear(); prepare()
        if (leg.value == "drop")
            runCatching { Api.chooseRoute(job.id, r.copy(index = i)) }
                .onSuccess { AppState.job.value = it }
                .onFailure { AppState.say("Rota seçimi merkeze iletilemedi") }
    }

    /**
     * cum[i] is metres along the route up to coordinate i (cum[0] = 0); stepIdx maps each step's
     * lat/lng to its nearest coordinate.
     */
    internal fun prepare() {
        val r = routes.value.getOrNull(selected.value) ?: return
        val c = r.coords
        cum = DoubleArray(c.size)
        for (i in 1 until c.size) cum[i] = cum[i - 1] + dist(c[i - 1], c[i])
        stepIdx = IntArray(r.steps.size) { nearest(c, r.steps[it].let { s -> s.lat to s.lng }).first }
    }

    // Konumu en yakın indeksin iki yanındaki segmentlere dik izdüşürür (yerel düzlem yaklaşımı); çizgiye uzaklığı (m) döner.
    private fun snapToRoute(c: List<Pair<Double, Double>>, idx: Int, p: Pair<Double, Double>): Double {
        var best: Pair<Double, Double>? = null; var bd = Double.MAX_VALUE; var bb = 0f
        // Tries segments idx-1→idx and idx→idx+1 where they exist; idx 0 checks only segment 0→1.
        for (i in maxOf(0, idx - 1) until minOf(c.size - 1, idx + 1)) {
            val a = c[i]; val b = c[i + 1]
            // Longitude is scaled by cos(latitude) of the segment start so x and y distances are
            // comparable.
            val f = cos(Math.toRadians(a.first))
            val ax = a.second * f; val bx = b.second * f; val px = p.second * f
            val dx = bx - ax; val dy = b.first - a.first
            val len2 = dx * dx + dy * dy
            // Clamping t keeps the projection inside the segment; a zero-length segment projects
            // onto its start.
            val t = if (len2 == 0.0) 0.0 else (((px - ax) * dx + (p.first - a.first) * dy) / len2).coerceIn(0.0, 1.0)
            val q = (a.first + t * dy) to ((ax + t * dx) / f)
            val d = dist(q, p)
            // atan2(east, north) gives 0° for north and 90° for east.
            if (d < bd) { bd = d; best = q; bb = ((Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0).toFloat() }
        }
        // Snaps only within 40 m; otherwise both flows are cleared.
        if (best != null && bd <= 40) { snapped.value = best; snappedBearing.value = bb } else { snapped.value = null; snappedBearing.value = null }
        return bd
    }

    // (en yakın güzergâh indeksi, o noktaya mesafe m)
    private fun nearest(c: List<Pair<Double, Double>>, p: Pair<Double, Double>): Pair<Int, Double> {
        var bi = 0; var bd = Double.MAX_VALUE
        // On equal distances the earliest index wins.
        for (i in c.indices) { val d = dist(c[i], p); if (d < bd) { bd = d; bi = i } }
        return bi to bd
    }

    // Haversine mesafesi (metre)
    private fun dist(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val r = Math.PI / 180.0
        val dLat = (b.first - a.first) * r
        val dLng = (b.second - a.second) * r
        val h = sin(dLat / 2).let { it * it } + cos(a.first * r) * cos(b.first * r) * sin(dLng / 2).let { it * it }
        // Uses an Earth radius of 6,371,000 m.
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }
}
