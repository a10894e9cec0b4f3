/*
 * Keeps passenger-side state in shared flows, with the mode and token persisted in Prefs. Login
 * stores the credentials and then refreshes. Refresh publishes the ride and announcements returned
 * by PaxApi.current. startPolling repeats refresh on AppState.scope until stopPolling or logout
 * cancels it. A 401 during refresh ends the session through logout.
 */
package tr.com.ixbetia.sofor

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Yolcu önyüz durumu. */
object PaxState {
    val mode = MutableStateFlow<String?>(null)
    val loggedIn = MutableStateFlow(false)
    val me = MutableStateFlow<PaxApi.Me?>(null)
    val ride = MutableStateFlow<Ride?>(null)
    val dismissedId = MutableStateFlow<String?>(null)
    val announcements = MutableStateFlow<List<Announcement>>(emptyList())

    /** Bildirimi gösterilmiş duyuru id'leri (her duyuru bir kez). */
    private val notified = LinkedHashSet<String>()
    private var poller: Job? = null

    fun init() {
        mode.value = Prefs.mode
        loggedIn.value = Prefs.paxToken != null
    }

    fun chooseMode(m: String) {
        Prefs.mode = m
        mode.value = m
    }

    suspend fun login(name: String, phone: String) {
        val token = PaxApi.login(name, phone)
        Prefs.paxToken = token
        Prefs.paxName = name
        Prefs.paxPhone = phone
        loggedIn.value = true
        refresh()
    }

    fun markSeen(a: Announcement) {
        // The list is filtered locally first, so the UI updates even if the server call fails;
        // runCatching discards that failure.
        announcements.value = announcements.value.filter { it.id != a.id }
        AppState.scope.launch {
            runCatching { PaxApi.seen(a.id) }
        }
    }

    fun logout() {
        stopPolling()
        Prefs.paxToken = null
        loggedIn.value = false
        me.value = null
        ride.value = null
    }

    suspend fun refresh() {
        if (Prefs.paxToken == null) return
        try {
            // The profile is fetched only while it is null, and logout resets it so the next login
            // reloads it.
            if (me.value == null) me.value = PaxApi.me()
            // Mevcut yolculuğun id'si ve rota koordinatları sunucuya gönderilir.
            val current = ride.value
            val anchor = current?.id
            val gps = current?.routeCoords ?: emptyList()
            val (r, anns) = PaxApi.current(anchor, gps)
            ride.value = r
            announcements.value = anns
            // Yeni duyurular için bildirim (uygulama ön planda değilse).
            for (a in anns) {
                if (a.id !in notified) {
                    notified.add(a.id)
                    if (!MainActivity.inForeground) Notifications.showAnnouncement(AppState.app, a)
                }
            }
        } catch (e: ApiException) {
            // Other ApiException statuses keep the previous ride, while any other exception
            // propagates to the caller.
            if (e.status == 401) logout()
        }
    }

    // Açık yolculukta 5 sn, uygulama ön plandayken 30 sn, arka planda 60 sn.
    fun startPolling() {
        // Keeps a single loop, so calling this while the poller is active does nothing.
        if (poller?.isActive == true) return
        poller = AppState.scope.launch {
            while (isActive) {
                refresh()
                // This is read after refresh, so a ride that just opened shortens the next wait to
                // 5 seconds.
                val open = ride.value?.isOpen == true
                val delayMs = when {
                    open -> 5_000L
                    MainActivity.inForeground -> 30_000L
                    else -> 60_000L
                }
                delay(delayMs)
            }
        }
    }

    fun stopPolling() {
        poller?.cancel()
        poller = null
    }
}
