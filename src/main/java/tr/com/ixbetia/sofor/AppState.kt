/*
 * Holds the driver app's shared session state as flows that screens and services observe, and
 * feeds both server refreshes and pushed events into them. init must run first: it captures the
 * application context that the notification, alarm and service calls use, and it starts a
 * collector that starts or stops the offer alarm as the offer flow changes. refresh loads the
 * profile, then fetches today's totals, zones and announcements at the same time. It then sets the
 * active job and the offer, and starts or stops the location service to match the server's online
 * flag. Event handlers such as onMessage, onJobUpdated and onOfferClosed update the same flows one
 * change at a time, and clearSession resets them on logout or when the session is reported
 * unauthorized.
 */
package tr.com.ixbetia.sofor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tr.com.ixbetia.sofor.ui.dayOf

/**
 * Uygulamanın paylaşımlı durumu. Ağ çağrıları suspend, sonuç akışlara yazılır.
 */
object AppState {
    /**
     * Set only by init, so reading it earlier throws UninitializedPropertyAccessException; the
     * permission checks also use it as their default context.
     */
    lateinit var app: Context
        private set

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the scope or its other
     * children, such as the offer collector.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Decides whether incoming admin messages raise the unread badge or are marked read at once,
     * and whether refresh copies the server's unread count.
     */
    @Volatile
    var chatOpen = false

    /** Yüklenmiş bölgelerin sürümü — değişmedikçe yeniden çekilmez. */
    @Volatile
    private var loadedZonesVersion: Int? = null

    val loggedIn = MutableStateFlow(false)
    val driver = MutableStateFlow<Driver?>(null)
    val offer = MutableStateFlow<Offer?>(null)
    /**
     * Holds only an active job: refresh filters with isActive, and onJobUpdated clears the job
     * when it is no longer active.
     */
    val job = MutableStateFlow<Job?>(null)
    /** Destek numarası. */
    val supportPhone = MutableStateFlow("")
    /** WhatsApp desteği için numara (uluslararası biçim). */
    val whatsappPhone = MutableStateFlow("905550000000")
    val announcements = MutableStateFlow<List<Announcement>>(emptyList())

    /** Genel bağlantı durumu. */
    val connected = MutableStateFlow(false)
    /** Son konumun zamanı. */
    val lastLocationAt = MutableStateFlow<Long?>(null)
    /** Son bilinen konum. */
    val myLocation = MutableStateFlow<Pair<Double, Double>?>(null)
    val myBearing = MutableStateFlow<Float?>(null)
    val myAccuracy = MutableStateFlow<Float?>(null)

    /** Abonelik süresi dolduysa false. */
    val subscriptionActive = MutableStateFlow(true)

    val openSubscription = MutableStateFlow(false)

    /** Bölgeler. */
    val zones = MutableStateFlow<List<Zone>>(emptyList())

    /** Bugünkü ilerleme — (iş sayısı, toplam tutar). */
    val today = MutableStateFlow(0 to 0.0)

    /** Mesajlar — null: henüz yüklenmedi. */
    val chat = MutableStateFlow<List<ChatMessage>?>(null)

    /** Okunmamış mesaj sayısı — merkezden gelip sürücünün okumadıkları (rozet). */
    val unreadMessages = MutableStateFlow(0)

    /** Biten iş. */
    val finished = MutableStateFlow<Job?>(null)

    /** Kullanıcıya gösterilecek kısa mesajlar. */
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /** Aynı anda birden fazla yenileme başlamasın. */
    private val refreshing = AtomicBoolean(false)

    fun init(ctx: Context) {
        app = ctx.applicationContext
        loggedIn.value = Prefs.token != null

        // Yeni teklif gelince alarm başlar, teklif kalkınca susar.
        scope.launch {
            // lastId is local to the collector, so the alarm starts once for each distinct offer
            // id. For example, the emissions A, A, null start the alarm once and stop it once.
            var lastId: String? = null
            offer.collect { current ->
                when {
                    current == null -> {
                        if (lastId != null) Alerts.stopOffer()
                        lastId = null
                    }
                    current.id != lastId -> {
                        lastId = current.id
                        // The alarm length is the offer's remaining time in milliseconds, so 30
                        // seconds left gives 30000.
                        Alerts.startOffer(app, (current.secondsLeft() * 1000).toLong())
                    }
                }
            }
        }
    }

    fun say(text: String) {
        // tryEmit never suspends; with no collector the text is discarded, and when all 8 buffer
        // slots are full it returns false and the text is lost.
        messages.tryEmit(text)
    }

    fun hasLocationPermission(ctx: Context = app) = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Android 13+ bildirim izni. Önceki Android'lerde izin gerekmez.
     */
    fun hasNotificationPermission(ctx: Context = app) = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    fun onAnnouncement(a: Announcement) {
        // Skipping a known id keeps a repeated announcement from being shown or notified twice.
        if (announcements.value.any { it.id == a.id }) return
        announcements.value = announcements.value + a
        Notifications.showAnnouncement(app, a)
    }

    /** Okunmuş duyuruyu listeden çıkar. */
    fun markAnnouncementSeen(a: Announcement) {
        announcements.value = announcements.value.filterNot { it.id == a.id }
        // The local list changes at once; a failed server call is ignored and the announcement is
        // not put back.
        scope.launch { runCatching { Api.seenAnnouncement(a.id) } }
    }

    /**
     * Tüm durumu sunucudan tazele.
     * true = sunucuya ulaşıldı, false = oturum yok, hata veya çakışan çağrı.
     */
    suspend fun refresh(): Boolean {
        if (Prefs.token == null) return false
        // A second caller does not wait for the running refresh; it returns false at once.
        if (!refreshing.compareAndSet(false, true)) return false
        try {
            val me = Api.me()
            driver.value = me.driver
            supportPhone.value = me.supportPhone
            // A blank value keeps the previous or built-in WhatsApp number.
            if (me.whatsappPhone.isNotBlank()) whatsappPhone.value = me.whatsappPhone
            // Okunmadı rozeti için sohbet ekranı kapalıyken merkez yanıtı sayılır.
            if (!chatOpen) unreadMessages.value = me.unreadMessages
            subscriptionActive.value = me.subscriptionActive

            // Bugünün ilerlemesi + bölgeler + duyurular birbirinden bağımsız veri —
            // hepsi aynı anda çekilir. Bölge sürümü eşleşiyorsa tekrar çekmeye gerek yok.
            val todayCount = me.todayCount
            // When the server sends the count, it is used directly and a missing revenue becomes
            // 0.0; otherwise refreshToday works it out from history.
            if (todayCount != null) today.value = Pair(todayCount, me.todayRevenue ?: 0.0)
            val zonesVersion = me.zonesVersion
            // Zones loaded at version 3 and a server version of 4 trigger a reload; a null server
            // version with zones already loaded does not.
            val needZones = zones.value.isEmpty() ||
                (zonesVersion != null && zonesVersion != loadedZonesVersion)
            // coroutineScope returns only after all three jobs finish; each job wraps its API call
            // in runCatching, so a failed part leaves its flow unchanged and does not stop
            // refresh.
            coroutineScope {
                val todayJob = if (todayCount == null) async { refreshToday() } else null
                val zonesJob = if (needZones) async { loadZones(zonesVersion) } else null
                val annJob = async {
                    runCatching { announcements.value = Api.announcements() }
                }
                todayJob?.await()
                zonesJob?.await()
                annJob.await()
            }

            // Yalnızca aktif iş tutulur.
            job.value = me.job?.takeIf { it.isActive }
            setOffer(me.offer)

            // If the server says online but the service is not running, the service starts;
            // without location permission the driver is set offline on the server instead, and the
            // reply replaces driver.
            if (me.driver.online && !DriverService.running.value) {
                if (hasLocationPermission()) {
                    DriverService.start(app)
                } else {
                    driver.value = Api.setOnline(false)
                }
            }
            if (!me.driver.online && DriverService.running.value) {
                DriverService.stop(app)
            }
            return true
        } catch (e: ApiException) {
            // A 401 shows no message; other exception types propagate past this catch, but finally
            // still runs.
            if (e.status != 401) say(e.message ?: "Hata")
            return false
        } finally {
            // Without this reset every later refresh would return false.
            refreshing.set(false)
        }
    }

    /** Bitmiş teklifi göstermez — süresi dolmuşsa null'a çeker. */
    fun setOffer(o: Offer?) {
        // An offer with zero or fewer seconds left is stored as null; moving from an offer to null
        // also cancels the offer notification.
        val prev = offer.value
        offer.value = o?.takeIf { it.secondsLeft() > 0 }
        // Teklif kalktıysa bildirimi de kaldır.
        if (offer.value == null && prev != null) Notifications.cancelOffer(app)
    }

    fun onOfferClosed(offerId: String, reason: String) {
        // A close event for a different offer leaves the current one and its notification alone.
        if (offer.value?.id == offerId) {
            offer.value = null
            if (reason == "expired") say("Teklifin süresi doldu")
            if (reason == "cancelled") say("Teklif iptal edildi")
        }
        // Bildirimdeki teklif notunu kaldır.
        if (offer.value == null) Notifications.cancelOffer(app)
    }

    fun onJobUpdated(j: Job) {
        if (j.isActive) {
            // An active job replaces the current one even if its id differs.
            job.value = j
            return
        }
        // Güncel iş bittiyse temizle; iptal edildiyse bildir.
        if (job.value?.id == j.id) {
            // Updates for jobs other than the current one are ignored.
            job.value = null
            if (j.status == "CANCELLED") {
                Notifications.jobCancelled(app)
                say("İş iptal edildi")
            }
        }
    }

    /** Bölgeleri yeniden çek; sürüm verildiyse kaydedilir. */
    suspend fun loadZones(version: Int? = null) {
        // On failure both zones and the stored version stay as they are, so a later refresh sees
        // the mismatch and tries again.
        runCatching { Api.zones() }.onSuccess {
            zones.value = it
            if (version != null) loadedZonesVersion = version
        }
    }

    suspend fun refreshToday() {
        runCatching { Api.history() }.onSuccess { jobs ->
            val t = tr.com.ixbetia.sofor.ui.today()
            // Jobs count as today's when dayOf(completedAt) equals ui.today(); a missing price
            // adds 0.0.
            val todays = jobs.filter { dayOf(it.completedAt) == t }
            today.value = Pair(todays.size, todays.sumOf { it.price ?: 0.0 })
        }
    }

    suspend fun loadChat() {
        try {
            // chat stays null until this succeeds, and while it is null onMessage does not append
            // incoming messages.
            chat.value = Api.messages()
        } catch (e: ApiException) {
            if (e.status != 401) say(e.message ?: "Mesajlar yüklenemedi")
        }
    }

    fun markChatRead() {
        // Yerelde okundu say, sunucuya da bildir.
        unreadMessages.value = 0
        Notifications.cancelMessage(app)
        scope.launch { runCatching { Api.markMessagesRead() } }
    }

    fun onMessage(m: ChatMessage) {
        // Sohbet yüklüyse mesajı ekle; aynısı zaten varsa yok say.
        chat.value?.let {
            // Returning here also skips the badge and the notification, so a repeated message is
            // not announced twice.
            if (it.any { existing -> existing.id == m.id }) return
            chat.value = it + m
        }
        // Yalnızca merkezden gelen mesajlar bildirilir.
        if (!m.fromAdmin) return
        // With the chat screen open, an admin message clears the badge and the notification at
        // once.
        if (chatOpen) markChatRead() else {
            unreadMessages.value++
            Notifications.showMessage(app, m.text)
            Alerts.ping(app)
            // The on-screen message shows at most the first 80 characters.
            say("💬 Merkez: ${m.text.take(80)}")
        }
    }

    /** Merkez mesajları okudu — sürücünün okunmamış mesajlarına okunma zamanı yazılır. */
    fun onAdminRead(at: String) {
        chat.value = chat.value?.map {
            // Only the driver's own unread messages get the admin's read time; timestamps already
            // set are kept.
            if (!it.fromAdmin && it.readAt == null) it.copy(readAt = at) else it
        }
    }

    fun onLoggedIn(token: String, d: Driver) {
        // The token is stored first, because refresh and sendPushToken both do nothing without it.
        Prefs.token = token
        driver.value = d
        loggedIn.value = true
        registerPushToken()
        scope.launch { refresh() }
    }

    /**
     * FCM belirtecini merkeze kaydet. Firebase yapılandırılmamışsa sessizce çıkar
     * (uygulama yine de çalışır; push yalnızca kapalı olur).
     */
    fun registerPushToken() {
        try {
            // getInstance throws if Firebase is not initialized; only a success listener is
            // attached to the token task.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { sendPushToken(it) }
        } catch (_: Exception) {
            Log.i("AppState", "Firebase yapılandırılmamış, push kapalı")
        }
    }

    /**
     * Sunucuya yalnızca yeni belirteçte gönder — kaydedilen belirteç eşitse istek yok.
     */
    fun sendPushToken(t: String) {
        // Sending is skipped without a session, or when the same token was already sent.
        if (Prefs.token == null || Prefs.sentFcmToken == t) return
        scope.launch {
            // sentFcmToken is saved only on success, so a failed send is retried the next time a
            // token arrives.
            runCatching { Api.setFcmToken(t) }
                .onSuccess { Prefs.sentFcmToken = t }
            // başarısız yazımda kaydedilmez
        }
    }

    fun logout() {
        scope.launch {
            // Failures of both calls are ignored, so clearSession always runs.
            runCatching { Api.setOnline(false) }
            runCatching { Api.setFcmToken(null) } // çıkış sonrası bu cihaza push gitmesin
            clearSession()
        }
    }

    fun onUnauthorized() {
        scope.launch { clearSession(); say("Oturum kapandı, tekrar giriş yap") }
    }

    private fun clearSession() {
        // Stops the location service, clears stored session data, then resets the session flows
        // and the offer notification.
        DriverService.stop(app)
        Prefs.clearSession()
        driver.value = null; offer.value = null; job.value = null
        chat.value = null; unreadMessages.value = 0; loggedIn.value = false
        Notifications.cancelOffer(app)
    }
}
