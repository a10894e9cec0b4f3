/*
 * Receives FCM pushes and passes them into AppState, and each new registration key goes to
 * AppState.sendPushToken. Messages are ignored unless a driver token is stored. Otherwise they are
 * dispatched on the data "type" field: offers are skipped when their id matches the current offer,
 * while offer_closed, job_cancelled and message handling runs in AppState.scope coroutines.
 */
package tr.com.ixbetia.sofor

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch

/**
 * FCM mesajları. Yalnızca şoför oturumu varken işlenir;
 * iş teklifi gelince bildirim gösterir.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        AppState.sendPushToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (Prefs.token == null) return
        val d = message.data
        when (d["type"]) {
            "offer" -> {
                val o = Offer.fromPush(d) ?: return
                // A repeated push for the offer already held is skipped, so its notification is
                // not shown again.
                if (AppState.offer.value?.id == o.id) return
                AppState.offer.value = o
                Notifications.showOffer(this, o)
            }
            "offer_closed" -> AppState.scope.launch {
                // Missing fields are passed as empty strings.
                AppState.onOfferClosed(d["offerId"] ?: "", d["reason"] ?: "")
            }
            "job_cancelled" -> AppState.scope.launch {
                // The job is cleared only if the ids match, but the cancellation notification is
                // shown either way.
                if (AppState.job.value?.id == d["jobId"]) AppState.job.value = null
                Notifications.jobCancelled(this@PushService)
            }
            // Mesaj yalnızca servis çalışmıyorsa ya da soket bağlı değilse buradan işlenir.
            "message" -> AppState.scope.launch {
                // A message push with no messageId is dropped.
                val mid = d["messageId"] ?: return@launch
                val socketOk = DriverService.running.value && AppState.connected.value
                if (!socketOk) {
                    AppState.onMessage(ChatMessage(mid, true, d["text"] ?: "", "", null))
                }
            }
        }
    }
}
