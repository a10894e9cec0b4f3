/*
 * Runs the online driver's foreground service. It takes fused location fixes, filters out
 * implausible ones, and sends accepted fixes at a rate set by job state and movement. Fixes go
 * over the socket when it is connected, with an HTTP fallback. The same socket turns server events
 * into AppState updates and notifications. onCreate must win startForeground before it sets the
 * companion instance, takes the wake lock, starts location and opens the socket. onDestroy
 * releases those resources, ending with the coroutine scope.
 */
package tr.com.ixbetia.sofor

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import io.socket.client.IO
import io.socket.client.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * Çevrimiçi şoförün ön plan servisi: konumu süzüp socket'ten (yedekte
 * HTTP'den) gönderir ve socket olaylarını (teklif, duyuru, abonelik,
 * bölge, mesaj, iş) dinler.
 */
class DriverService : Service() {

    /**
     * SupervisorJob keeps one failed child (for example, an HTTP send) from cancelling the loops
     * and collectors. onDestroy cancels everything here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: Socket? = null
    private var wakeLock: PowerManager.WakeLock? = null

    // FusedLocation: gelen konumlar göndermeden önce `acceptable` süzgecinden geçer.
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Posts the delayed manual reconnect. onDestroy clears all pending posts.
     */
    private val main = Handler(Looper.getMainLooper())

    companion object {
        // Set to true only after startForeground succeeds in onCreate, and back to false in
        // onDestroy. updateNotification also checks it before posting.
        val running = MutableStateFlow(false)
        // Holds the live service so setMicActive can re-promote it. When it is null, setMicActive
        // does nothing.
        private var instance: DriverService? = null
        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, DriverService::class.java))
        }
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, DriverService::class.java))
        }

        // Görüşme sürerken (Android 11+) ön plan tipine mikrofonu ekler ve bildirim metnini günceller.
        fun setMicActive(on: Boolean) {
            val s = instance ?: return
            // startForeground below replaces the notification text. Clearing the cache stops the
            // next updateNotification from being skipped as a duplicate.
            s.lastNotifText = null
            // Below Android 11, the type stays location-only even while a call is on.
            val type = if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            // Any failure to re-promote is swallowed.
            runCatching {
                ServiceCompat.startForeground(s, 1,
                    Notifications.serviceNotification(s, if (on) "Görüşme sürüyor" else "İş bekleniyor"), type)
            }
        }

        // Send intervals are checked with 400 ms of slack, so the real minimum gaps are 1.6 s, 4.6
        // s and 19.6 s.
        private const val ACTIVE_SEND_MS = 2_000L
        private const val IDLE_MOVING_SEND_MS = 5_000L    // hareket var ama aktif iş yok
        private const val IDLE_STILL_SEND_MS = 20_000L    // hareketsiz
        private const val STILL_DISTANCE_M = 15f          // bundan az kayma "durağan" sayılır
        private const val TAG = "DriverService"
    }

    /**
     * Records whether a request is registered, so startLocation removes the old request before
     * adding the new one.
     */
    private var locationStarted = false
    @Volatile private var lastNotifText: String? = null
    /**
     * Describes the last dispatched fix, not the last acknowledged one. lastSentAt uses
     * elapsedRealtime and starts at 0, so the first accepted fix always passes the interval check.
     */
    private var lastSentLoc: Location? = null
    private var lastSentAt = 0L
    /**
     * Separates the first connect from reconnects, which add a random wait before refreshing.
     */
    @Volatile private var hasConnectedOnce = false
    private var reconnectJob: kotlinx.coroutines.Job? = null
    private var zonesJob: kotlinx.coroutines.Job? = null

    // Son kabul edilen konum ve art arda reddedilen sıçrama sayısı.
    private var lastGood: Location? = null
    /**
     * Counts consecutive rejections by the speed rule. Any accepted fix resets it to 0.
     */
    private var jumpRejects = 0

    // Bildirimdeki "son" gönderim saati için.
    private val timeFmt = SimpleDateFormat("HH:mm", Locale("tr"))

    /** Gelen konumu süzer, durumu günceller ve gönderim aralığı dolduysa gönderir. */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest fix in a batch is used.
            val loc = result.lastLocation ?: return
            if (!acceptable(loc)) return
            // AppState sees every accepted fix, including fixes the interval check below does not
            // send.
            AppState.myLocation.value = loc.latitude to loc.longitude
            AppState.myAccuracy.value = if (loc.hasAccuracy()) loc.accuracy else null
            // Yön yalnız araç gerçekten ilerlerken (> 1.5 m/sn) güncellenir.
            if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 1.5f) {
                // While slow or stopped, the previous moving bearing is kept and sent.
                AppState.myBearing.value = loc.bearing
            }
            // Aktif işte sık, hareket varken orta, dururken seyrek gönder.
            val now = SystemClock.elapsedRealtime()
            val active = AppState.job.value?.isActive == true
            // Distance is measured from the last sent fix. Before any send this counts as moved,
            // so an idle service uses the 5 s interval.
            val moved = lastSentLoc?.let { loc.distanceTo(it) >= STILL_DISTANCE_M } ?: true
            val interval = when {
                active -> ACTIVE_SEND_MS
                moved -> IDLE_MOVING_SEND_MS
                else -> IDLE_STILL_SEND_MS
            }
            // Example: active job, fixes arriving every 1 s, last send at t=0. A fix at 1.95 s
            // gives 1950 ≥ 1600, so it is sent.
            if (now - lastSentAt >= interval - 400L) {
                lastSentAt = now
                lastSentLoc = loc
                dispatchLocation(
                    loc.latitude, loc.longitude,
                    AppState.myBearing.value,
                    if (loc.hasAccuracy()) loc.accuracy else null
                )
            }
        }
    }

    /**
     * Uçuk konum süzgeci: çok belirsiz fix'i, iyi bir fix'ten kısa süre sonra
     * gelen belirgin kötü fix'i ve imkânsız hızdaki sıçramayı reddeder; sıçrama
     * üçüncü kez üst üste gelirse kabul edilir.
     */
    private fun acceptable(loc: Location): Boolean {
        // 1) Doğruluğu 100 m'den kötü fix atılır.
        if (loc.hasAccuracy() && loc.accuracy > 100f) return false
        // Only fixes that pass every rule become lastGood. A rejected fix never becomes the
        // reference.
        val last = lastGood
        // 2) Son iyi fix (≤ 25 m) 2 dk içindeyse, 40 m'den kötü fix atılır.
        if (last != null && last.hasAccuracy() && last.accuracy <= 25f
            && loc.hasAccuracy() && loc.accuracy > 40f) {
            // Seconds between the two fixes. A negative gap (an older fix) falls outside the
            // range, so rule 2 does not reject it.
            val dt = (loc.elapsedRealtimeNanos - last.elapsedRealtimeNanos) / 1e9
            // Example: last fix 20 m, new fix 60 m 30 s later, so it is rejected. The same fix 3
            // min later falls through to rule 3.
            if (dt in 0.0..120.0) return false
        }
        // 3) Zıplamalı hız hesabı: 300 m'den uzun ve ~250+ km/sa hızlı sıçrama.
        if (last != null) {
            val dt = (loc.elapsedRealtimeNanos - last.elapsedRealtimeNanos) / 1e9
            val d = loc.distanceTo(last)
            // 70 m/s is about 252 km/h. Example: 1 km in 10 s is 100 m/s, so it is rejected while
            // the counter goes to 1, then 2. On the third jump the counter becomes 3, which is not
            // below 3, so the fix is accepted. Fixes dropped by rules 1 and 2 leave the counter
            // unchanged.
            if (dt > 0 && d > 300f && d / dt > 70.0 && ++jumpRejects < 3) return false
        }
        jumpRejects = 0
        lastGood = loc
        return true
    }

    /** Gönderim yanıtı (socket ve HTTP için ortak): başarıda son konum zamanı
     *  ve bildirim güncellenir, reddedildiyse durum yenilenir. */
    private fun onLocationAck(ok: Boolean) {
        // false means the server answered and refused the location.
        if (ok) {
            AppState.lastLocationAt.value = System.currentTimeMillis()
            // Acks arrive on socket or IO threads, and SimpleDateFormat is not thread-safe, hence
            // the lock.
            val t = synchronized(timeFmt) { timeFmt.format(Date()) }
            updateNotification("Konum gönderiliyor · son $t")
            return
        }
        // The refresh runs on AppState's scope, so cancelling this service's scope does not stop
        // it.
        AppState.scope.launch { AppState.refresh() }
    }

    /** Konumu HTTP ile gönderir; hata olursa bildirimde internet beklendiği gösterilir. */
    internal fun sendLocationHttp(lat: Double, lng: Double, heading: Float?, acc: Float?) {
        // Blocking call. dispatchLocation runs it inside scope on Dispatchers.IO.
        try {
            onLocationAck(Api.sendLocationBlocking(lat, lng, heading, acc))
        } catch (e: ApiException) {
            Log.w(TAG, "konum gönderilemedi: ${e.message}")
            updateNotification("İnternet bekleniyor…")
        }
    }

    /** Konumu socket bağlıysa oradan gönderir, değilse HTTP'ye düşer. */
    private fun dispatchLocation(lat: Double, lng: Double, heading: Float?, acc: Float?) {
        // Read once so a concurrent onDestroy clearing the field cannot change the path mid-send.
        val s = socket
        if (s?.connected() == true) {
            val obj = JSONObject().put("lat", lat).put("lng", lng)
            if (heading != null) obj.put("heading", heading.toDouble())
            if (acc != null) obj.put("accuracy", acc.toDouble())
            // 6 sn içinde ack gelmezse HTTP ile gönder; ilk dönen geçerli, sonraki yok sayılır.
            val answered = java.util.concurrent.atomic.AtomicBoolean(false)
            val fallback = scope.launch {
                delay(6_000)
                if (answered.compareAndSet(false, true)) sendLocationHttp(lat, lng, heading, acc)
            }
            s.emit("driver:location", arrayOf<Any>(obj), io.socket.client.Ack { args ->
                if (!answered.compareAndSet(false, true)) return@Ack
                fallback.cancel()
                // A missing or non-object ack payload counts as success. Only an explicit ok:false
                // triggers a refresh.
                onLocationAck((args.firstOrNull() as? JSONObject)?.optBoolean("ok", true) ?: true)
            })
        } else {
            // No connected socket means the fix goes straight to HTTP on the IO dispatcher.
            scope.launch { sendLocationHttp(lat, lng, heading, acc) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Ön plan başlatılamazsa (ör. konum izni yok) servis durur.
        val first = Notifications.serviceNotification(this, "İş bekleniyor")
        try {
            // Notification id 1 is shared with setMicActive and updateNotification, which replace
            // this same notification.
            ServiceCompat.startForeground(this, 1, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } catch (e: Exception) {
            Log.e(TAG, "ön plan servisi başlatılamadı", e)
            AppState.say("Konum izni olmadan çevrimiçi olunamaz")
            // Returning early leaves running false and instance null, so companion calls and
            // notification updates do nothing.
            stopSelf(); return
        }
        running.value = true
        instance = this

        // Ekran kapalıyken de konum gönderimi sürsün diye kısmi WakeLock.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // It is not reference counted, so the single release in onDestroy frees it. It is acquired
        // with no timeout and held until then.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "seyhan:driver")
            .apply { setReferenceCounted(false); acquire() }

        // The job collector below also emits the current value at once, so startLocation runs a
        // second time right away, in fast mode if a job is already active.
        startLocation(fast = false)
        // Without a token no socket is created, and the 15 s loop below then does nothing.
        connectSocket()

        // 15 sn'de bir bağlantı durumunu göstergeye yaz; kopuksa yeniden bağlan.
        scope.launch {
            // Runs until onDestroy cancels the scope.
            while (true) {
                delay(15_000)
                socket?.let {
                    val up = it.connected()
                    if (AppState.connected.value != up) AppState.connected.value = up
                    // Keeps calling connect while disconnected. Errors are ignored.
                    if (!up) runCatching { it.connect() }
                }
            }
        }

        // Aktif iş varken sık konum güncellemesine geç, bitince yavaşla.
        scope.launch {
            // Switched to Main so startLocation and locationStarted are only touched on the main
            // thread, like onCreate.
            AppState.job.map { it?.isActive == true }.distinctUntilChanged().collect { tracking ->
                withContext(Dispatchers.Main) { startLocation(fast = tracking) }
            }
        }
    }

    override fun onDestroy() {
        // Clearing running first stops late acks from reposting the notification.
        running.value = false
        instance = null
        // The call layer shares the socket, so it is detached before the socket's listeners are
        // removed and the socket is closed.
        CallManager.detach()
        AppState.connected.value = false
        runCatching { fused.removeLocationUpdates(locationCallback) }
        main.removeCallbacksAndMessages(null)
        // off() removes every listener, so late events cannot reach AppState.
        socket?.off(); socket?.disconnect(); socket = null
        wakeLock?.let { if (it.isHeld) it.release() }
        // Cancels pending HTTP fallbacks, the refresh and zone jobs, and both loops.
        scope.cancel()
        super.onDestroy()
    }

    /** Konum güncellemelerini (yeniden) başlatır; hızlı modda aralık kısalır. */
    @SuppressLint("MissingPermission")
    internal fun startLocation(fast: Boolean) {
        // Without permission this returns silently and locationStarted stays as it was.
        if (!AppState.hasLocationPermission(this)) return
        if (locationStarted) runCatching { fused.removeLocationUpdates(locationCallback) }
        // Fast: 1 s target with 0.5 s minimum. Slow: 5 s target with 2 s minimum.
        val interval = if (fast) 1_000L else 5_000L
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval)
            .setMinUpdateIntervalMillis(if (fast) 500L else 2_000L).setWaitForAccurateLocation(false).build()
        fused.requestLocationUpdates(req, locationCallback, Looper.getMainLooper())
        locationStarted = true
        // In slow mode only, the cached last location is fed through the same callback, so it is
        // filtered and throttled like a live fix.
        if (!fast) fused.lastLocation.addOnSuccessListener { it?.let { l ->
            locationCallback.onLocationResult(LocationResult.create(listOf(l)))
        } }
    }

    private fun connectSocket() {
        // No stored token means no socket connection.
        val token = Prefs.token ?: return
        // Yeniden bağlanma açık: 1.5–20 sn arası, titreşimli gecikmeyle.
        val opts = IO.Options.builder()
            .setAuth(mapOf("token" to token))
            .setTransports(arrayOf("websocket"))
            .setReconnection(true)
            .setReconnectionDelay(1_500)
            .setReconnectionDelayMax(20_000)
            .setRandomizationFactor(0.5)
            .build()
        val s = IO.socket(Api.base, opts)

        s.on(Socket.EVENT_CONNECT) {
            AppState.connected.value = true
            // Captured before the flag is set, so the very first connect refreshes without delay.
            val reconnect = hasConnectedOnce
            hasConnectedOnce = true
            // Art arda bağlanışlarda tek yenileme kalsın diye öncekini iptal et.
            reconnectJob?.cancel()
            // Yeniden bağlanışta önce rastgele bekle, sonra durumu tazele.
            reconnectJob = scope.launch {
                // Reconnects wait a random 1–10 s (upper bound exclusive) before refreshing.
                if (reconnect) delay(Random.nextLong(1_000, 10_000))
                AppState.refresh()
            }
        }
        // Sunucu bağlantıyı kestiyse soket kendiliğinden bağlanmaz; 2 sn sonra elle bağlan.
        s.on(Socket.EVENT_DISCONNECT) { args ->
            AppState.connected.value = false
            // The socket.io client does not reconnect by itself after a server-side disconnect.
            // The identity check stops a replaced or cleared socket from being revived.
            if (args.firstOrNull()?.toString() == "io server disconnect") {
                main.postDelayed({ if (socket === s && !s.connected()) s.connect() }, 2_000)
            }
        }
        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            AppState.connected.value = false
            // Yetki hatası AppState'e bildirilir.
            val msg = (args.firstOrNull() as? Exception)?.message ?: args.firstOrNull()?.toString()
            // Plain substring match on the error text.
            if (msg?.contains("unauthorized") == true) AppState.onUnauthorized()
        }
        // Yeni teklif: önce durumu güncelle, sonra bildirim göster.
        s.on("offer:new") { args ->
            (args.firstOrNull() as? JSONObject)?.let { Offer.from(it) }?.let { offer ->
                AppState.offer.value = offer
                // The offer is stored before the notification is shown.
                Notifications.showOffer(this@DriverService, offer)
            }
        }
        // Yönetici duyurusu.
        s.on("announcement:new") { args ->
            (args.firstOrNull() as? JSONObject)?.let { Announcement.from(it) }
                ?.let { AppState.onAnnouncement(it) }
        }
        // Teklif kapandı.
        s.on("offer:closed") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // optString gives an empty string for missing keys.
            AppState.scope.launch { AppState.onOfferClosed(obj.optString("offerId"), obj.optString("reason")) }
        }
        // Abonelik değişti: onay/red/bitiş mesajını göster, durumu yenile.
        s.on("subscription:updated") { args ->
            val obj = args.firstOrNull() as? JSONObject
            AppState.scope.launch {
                when {
                    // approved wins over rejected, which wins over expired. The refresh below runs
                    // in every case, even for a missing payload.
                    obj?.optBoolean("approved") == true -> AppState.say("✅ Ödemen onaylandı, sistemin açıldı")
                    obj?.optBoolean("rejected") == true -> AppState.say("❌ Dekont reddedildi: ${obj.optString("note")}")
                    obj?.optString("reason") == "expired" -> {
                        AppState.say("Aboneliğin bitti, çevrimdışı oldun")
                        AppState.openSubscription.value = true
                    }
                }
                AppState.refresh()
            }
        }
        // Bölgeler değişti: önceki iş iptal edilir; rastgele gecikmeyle yeniden
        // yükle ve rota önbelleğini boşalt.
        s.on("zones:updated") {
            // Each zone update cancels the one before, so only the last update in a burst reloads
            // zones, after 1–15 s.
            zonesJob?.cancel()
            zonesJob = scope.launch {
                delay(Random.nextLong(1_000, 15_000))
                AppState.loadZones()
                // Cached routes are dropped only after the new zones have loaded.
                Navigator.invalidate()
            }
        }
        // Yöneticiden yeni mesaj.
        s.on("message:new") { args ->
            val obj = args.firstOrNull() as? JSONObject
            // Messages that ChatMessage.from returns as null are dropped.
            if (obj != null) ChatMessage.from(obj)?.let { msg -> AppState.scope.launch { AppState.onMessage(msg) } }
        }
        // Yönetici mesajları okudu.
        s.on("message:read") { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            // Only reads by the admin are forwarded.
            if (obj.optBoolean("byAdmin")) AppState.scope.launch { AppState.onAdminRead(obj.optString("at")) }
        }
        // İş güncellendi.
        s.on("job:updated") { args ->
            (args.firstOrNull() as? JSONObject)?.let { Job.from(it) }?.let { job ->
                AppState.scope.launch { AppState.onJobUpdated(job) }
            }
        }
        // Görüşme de aynı soketi kullanır.
        // Call listeners are attached before connect, so they are in place before the first events
        // arrive.
        CallManager.attach(s)
        s.connect(); socket = s
    }

    /** Servis çalışıyorsa, metin değiştiyse ve bildirim izni varsa bildirimi günceller. */
    private fun updateNotification(text: String) {
        // Identical text is skipped. The cache is set only after notify succeeds, so a failed
        // update is retried on the next call.
        if (running.value && text != lastNotifText && AppState.hasNotificationPermission(this)) {
            try {
                getSystemService(NotificationManager::class.java)
                    ?.notify(1, Notifications.serviceNotification(this, text))
                lastNotifText = text
            } catch (e: SecurityException) {
            }
        }
    }

    /**
     * Binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * START_STICKY lets the system recreate the service after a kill, which runs onCreate again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
}
