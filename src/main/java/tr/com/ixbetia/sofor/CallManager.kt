/*
 * Runs at most one voice call at a time with the centre. Socket.IO events and user actions move a
 * single `state` value through its phases, and WebRTC carries the audio. `attach` registers
 * listeners that post each event to the main looper. On an outgoing call, `startOutgoing` sends an
 * invite and `onAccepted` builds the peer and sends an offer. On an incoming call, `onIncoming`
 * rings, and `accept` builds the peer and waits for the remote offer in `onSignal`. `cleanup`
 * tears down tones, peer and audio routing, and it is the only place that returns `state` to null.
 */
package tr.com.ixbetia.sofor

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import io.socket.client.Socket

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Merkezle sesli arama: WebRTC ses (STUN/TURN) + Socket.IO signaling.
 */
object CallManager {

    /**
     * Phases advance from INCOMING or OUTGOING to CONNECTING once the call is accepted, and then
     * to ACTIVE when the peer connection reports CONNECTED.
     */
    enum class Phase { INCOMING, OUTGOING, CONNECTING, ACTIVE }

    /**
     * `startedAt` holds `SystemClock.elapsedRealtime()` from the moment of entering ACTIVE.
     * `speaker` defaults to true and is applied to audio routing when the peer is built.
     */
    data class Ui(
        val callId: String,
        val name: String,
        val phase: Phase,
        val startedAt: Long? = null,
        val muted: Boolean = false,
        val speaker: Boolean = true
    )

    /**
     * A null value means there is no call, and every busy check depends on it. Updates always
     * replace the value with a `copy`, so collectors see each change.
     */
    val state = MutableStateFlow<Ui?>(null)
    private const val TAG = "CallManager"

    /**
     * Both getters are evaluated on every access rather than cached.
     */
    private val app get() = AppState.app
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var socket: Socket? = null
    private var factory: PeerConnectionFactory? = null
    /**
     * Socket callbacks and peer connection-state callbacks are posted here, so they update `state`
     * from the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    private var pc: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var ringback: ToneGenerator? = null

    /**
     * Holds candidates that arrive before a remote description is applied. `remoteSet` becomes
     * true on the main looper after `onSetSuccess` and is reset by `setupPeer` and `cleanup`.
     */
    private val pendingIce = mutableListOf<IceCandidate>()
    private var remoteSet = false

    // ---- socket köprüsü -------------------------------------------------

    fun attach(s: Socket) {
        socket = s
        s.on("call:incoming") { a ->
            val j = a.firstOrNull() as? JSONObject ?: return@on
            // A blank `from` is shown as "Merkez".
            main.post { onIncoming(j.optString("callId"), j.optString("from").ifBlank { "Merkez" }) }
        }
        s.on("call:accepted") { a ->
            val j = a.firstOrNull() as? JSONObject ?: return@on
            main.post { onAccepted(j.optString("callId")) }
        }
        s.on("call:signal") { a ->
            val j = a.firstOrNull() as? JSONObject ?: return@on
            // A signal without a `data` object is dropped before it is posted.
            val data = j.optJSONObject("data") ?: return@on
            main.post { onSignal(j.optString("callId"), data) }
        }
        s.on("call:end") { a ->
            val j = a.firstOrNull() as? JSONObject ?: return@on
            main.post { onRemoteEnd(j.optString("callId"), j.optString("reason")) }
        }
    }

    fun detach() {
        // This ends any local call without emitting `call:end`, because `cleanup` itself emits
        // nothing.
        if (state.value != null) cleanup()
        socket = null
    }

    private fun emit(event: String, o: JSONObject) {
        // When no socket is attached, nothing is sent.
        socket?.emit(event, o)
    }

    /**
     * Wraps a payload as {callId, data}, which is the same shape `onSignal` unpacks on receipt.
     */
    private fun send(callId: String, data: JSONObject) {
        emit("call:signal", JSONObject().put("callId", callId).put("data", data))
    }

    // ---- aksiyonlar -----------------------------------------------------

    /** Uygulama içinden merkezi arama (bildirim yok, beklerken geri dönüş tonu çalar). */
    fun startOutgoing() {
        // A second call is refused while any call exists.
        if (state.value != null) return
        val s = socket ?: run { AppState.say("Uygulamadan aramak için çevrimiçi ol"); return }
        if (!s.connected()) { AppState.say("Uygulamadan aramak için çevrimiçi ol"); return }
        // The server must echo this random id in `call:accepted`, since `onAccepted` compares it
        // against the current call.
        val id = UUID.randomUUID().toString()
        state.value = Ui(id, "Merkez", Phase.OUTGOING)
        // If the tone cannot be created or started, the call goes ahead silently. The volume 85 is
        // on ToneGenerator's 0–100 scale.
        runCatching {
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 85)
            tone.startTone(ToneGenerator.TONE_SUP_RINGTONE)
            ringback = tone
        }
        // No peer exists yet; it is built only after the far side accepts.
        emit("call:invite", JSONObject().put("callId", id))
    }

    fun accept() {
        val st = state.value ?: return
        // Only valid while ringing. A repeated tap finds CONNECTING and does nothing.
        if (st.phase != Phase.INCOMING) return
        Alerts.stopRing()
        Notifications.cancelCall(app)
        state.value = st.copy(phase = Phase.CONNECTING)
        // `call:accept` is emitted only after `setupPeer` finishes. If the remote offer arrived
        // while `pc` was still null, `onSignal` would ignore it.
        AppState.scope.launch {
            try {
                setupPeer(st.callId) ?: return@launch
                emit("call:accept", JSONObject().put("callId", st.callId))
            } catch (e: Exception) {
                Log.e(TAG, "arama kurulamadı", e)
                AppState.say("Arama başlatılamadı")
                // Emits `call:end` with reason "failed" and tears everything down.
                hangup("failed")
            }
        }
    }

    fun hangup(reason: String = "hangup") {
        val st = state.value ?: return
        emit("call:end", JSONObject().put("callId", st.callId).put("reason", reason))
        cleanup()
    }

    /**
     * Disabling the track stops sending captured audio. The flag in `state` is flipped to match.
     */
    fun toggleMute() {
        val st = state.value ?: return
        val m = !st.muted
        audioTrack?.setEnabled(!m)
        state.value = st.copy(muted = m)
    }

    fun toggleSpeaker() {
        val st = state.value ?: return
        val sp = !st.speaker
        // The change takes effect at once, and `setupPeer` reads the stored flag when it builds
        // the peer.
        audio.isSpeakerphoneOn = sp
        state.value = st.copy(speaker = sp)
    }

    // ---- signaling olayları ---------------------------------------------

    private fun onIncoming(callId: String, from: String) {
        // Invites with a blank id are ignored.
        if (callId.isBlank()) return
        // A new invite during any call is rejected with reason "busy", and the current call is
        // left untouched.
        if (state.value != null) { // meşgulüz
            emit("call:end", JSONObject().put("callId", callId).put("reason", "busy"))
            return
        }
        state.value = Ui(callId, from, Phase.INCOMING)
        Alerts.startRing(app)
        // The ring and the notification are cancelled by `accept` or `cleanup`.
        Notifications.showCall(app, from)
    }

    private fun onAccepted(callId: String) {
        val st = state.value ?: return
        // Ignores an accept for a different id or one that arrives after the call has left
        // OUTGOING.
        if (st.callId != callId || st.phase != Phase.OUTGOING) return
        stopRingback()
        state.value = st.copy(phase = Phase.CONNECTING)
        AppState.scope.launch {
            try {
                val p = setupPeer(callId) ?: return@launch
                // This side is the caller. The offer is set locally and its SDP text is sent, and
                // the answer returns through `onSignal`.
                p.createOffer(object : SimpleSdp() {
                    override fun onCreateSuccess(sdp: SessionDescription) {
                        p.setLocalDescription(SimpleSdp(), sdp)
                        send(callId, JSONObject().put("type", "offer").put("sdp", sdp.description))
                    }
                }, audioConstraints())
            } catch (e: Exception) {
                Log.e(TAG, "teklif oluşturulamadı", e)
                hangup("failed")
            }
        }
    }

    private fun onSignal(callId: String, d: JSONObject) {
        val st = state.value ?: return
        // Signals for any other call id are dropped.
        if (st.callId != callId) return // bayat
        // While `pc` is null, offers and answers are skipped and ICE candidates are queued.
        val p = pc
        when (d.optString("type")) {
            "answer" -> p?.setRemoteDescription(object : SimpleSdp() {
                override fun onSetSuccess() { main.post { remoteSet = true; flushIce() } }
            }, SessionDescription(SessionDescription.Type.ANSWER, d.optString("sdp")))

            "offer" -> p?.setRemoteDescription(object : SimpleSdp() {
                // Callee side: after the offer is applied, the queue is flushed on the main looper,
                // and an answer is created, set locally and sent.
                override fun onSetSuccess() {
                    main.post { remoteSet = true; flushIce() }
                    p.createAnswer(object : SimpleSdp() {
                        override fun onCreateSuccess(sdp: SessionDescription) {
                            p.setLocalDescription(SimpleSdp(), sdp)
                            send(callId, JSONObject().put("type", "answer").put("sdp", sdp.description))
                        }
                    }, audioConstraints())
                }
            }, SessionDescription(SessionDescription.Type.OFFER, d.optString("sdp")))

            "ice" -> {
                val c = d.optJSONObject("candidate") ?: return
                // Reads the same field names that `onIceCandidate` writes. A missing
                // `sdpMLineIndex` becomes 0 through `optInt`.
                val ice = IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"))
                // A candidate is applied directly only when a peer exists and its remote
                // description is set; otherwise it is queued.
                if (p != null && remoteSet) p.addIceCandidate(ice) else pendingIce.add(ice)
            }
        }
    }

    private fun onRemoteEnd(callId: String, reason: String) {
        val st = state.value ?: return
        if (st.callId != callId) return
        // Reason "hangup" or any unknown reason gives "Cevapsız arama" while the call is still
        // ringing and "Arama bitti" otherwise.
        val msg = when (reason) {
            "busy" -> "Merkez meşgul"
            "rejected" -> "Arama reddedildi"
            "failed" -> "Bağlantı kurulamadı"
            "no_answer" -> "Merkez cevap vermedi"
            else -> if (st.phase == Phase.INCOMING) "Cevapsız arama" else "Arama bitti"
        }
        AppState.say(msg)
        cleanup()
    }

    // ---- WebRTC altyapısı -----------------------------------------------

    private fun ensureFactory(): PeerConnectionFactory {
        // The factory is built once and reused across calls. `cleanup` never disposes it, so
        // `initialize` runs only on first use.
        if (factory != null) return factory!!
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions()
        )
        // Requests the hardware echo canceller and noise suppressor.
        val adm = JavaAudioDeviceModule.builder(app)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
        return factory!!
    }

    /**
     * Used for both the offer and the answer.
     */
    private fun audioConstraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
    }

    private suspend fun setupPeer(callId: String): PeerConnection? {
        // Sunucu listesi alınamazsa yalnızca genel STUN sunucusu kullanılır
        val arr: JSONArray = runCatching { Api.iceServers() }.getOrElse {
            // The fallback is a single public STUN entry with no TURN relay.
            JSONArray().put(JSONObject().put("urls", "stun:stun.l.google.com:19302"))
        }
        // The call may have ended while the list was loading; then nothing is built for it.
        if (state.value?.callId != callId) return null
        val servers = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // `urls` may be a single string or an array. Any non-array value is converted to a
            // string.
            val urls = when (val u = o.opt("urls")) {
                is JSONArray -> (0 until u.length()).map { k -> u.getString(k) }
                else -> listOf(u.toString())
            }
            val b = PeerConnection.IceServer.builder(urls)
            // Credentials are set only when present, as TURN entries carry them.
            if (o.has("username")) b.setUsername(o.optString("username"))
            if (o.has("credential")) b.setPassword(o.optString("credential"))
            b.createIceServer()
        }

        val f = ensureFactory()
        val rtc = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Continual gathering keeps producing candidates after the first round, and each one
            // is signalled as it appears.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val p = f.createPeerConnection(rtc, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                // Each local candidate is sent immediately, using the field names that the "ice"
                // branch of `onSignal` reads.
                send(callId, JSONObject().put("type", "ice").put("candidate", JSONObject()
                    .put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)))
            }
            override fun onConnectionChange(s: PeerConnection.PeerConnectionState?) {
                // Stale call ids are ignored. CONNECTED sets ACTIVE and `startedAt` only once,
                // FAILED hangs up, and every other state, including DISCONNECTED, is ignored.
                main.post {
                    val st = state.value ?: return@post
                    if (st.callId != callId) return@post
                    when (s) {
                        PeerConnection.PeerConnectionState.CONNECTED -> if (st.phase != Phase.ACTIVE) {
                            state.value = st.copy(phase = Phase.ACTIVE, startedAt = SystemClock.elapsedRealtime())
                        }
                        PeerConnection.PeerConnectionState.FAILED -> {
                            AppState.say("Ses bağlantısı kurulamadı"); hangup("failed")
                        }
                        else -> {}
                    }
                }
            }
            override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(r: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
            override fun onAddStream(s: MediaStream?) {}
            override fun onRemoveStream(s: MediaStream?) {}
            override fun onDataChannel(dc: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
        }) ?: throw IllegalStateException("bağlantı oluşturulamadı")

        // One source and one track are created per call and stored so that `cleanup` can dispose
        // them.
        val source = f.createAudioSource(MediaConstraints())
        audioSource = source
        val track = f.createAudioTrack("ilke-audio", source)
        p.addTrack(track, listOf("ilke-stream"))
        audioTrack = track
        // Because of this reset, candidates queued before this peer existed are discarded. Only
        // candidates that arrive afterwards wait for the remote description.
        remoteSet = false
        pendingIce.clear()
        // `pc` is assigned only after the track is added, so `onSignal` never sees a half-built
        // peer.
        pc = p

        // Ses yönlendirme: iletişim modu + hoparlör
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        // Applies the call's stored speaker flag.
        audio.isSpeakerphoneOn = state.value?.speaker ?: true
        // Stays true while a peer exists; `cleanup` sets it back to false.
        DriverService.setMicActive(true)
        return p
    }

    private fun flushIce() {
        val p = pc ?: return
        // Candidates are added in arrival order, and then the queue is emptied.
        pendingIce.forEach { p.addIceCandidate(it) }
        pendingIce.clear()
    }

    private fun stopRingback() {
        // Wrapped so that a release error cannot stop `cleanup`.
        runCatching { ringback?.stopTone(); ringback?.release() }
        ringback = null
    }

    private fun cleanup() {
        // Each disposal is wrapped, so one failure does not skip the rest. The peer is closed
        // before it is disposed, and the track is disposed before its source. `state` becomes null
        // last, so observers see the call as idle only after teardown.
        stopRingback()
        Alerts.stopRing()
        Notifications.cancelCall(app)
        runCatching { pc?.close(); pc?.dispose() }
        pc = null
        runCatching { audioTrack?.dispose() }
        audioTrack = null
        runCatching { audioSource?.dispose() }
        audioSource = null
        pendingIce.clear()
        remoteSet = false
        runCatching {
            audio.mode = AudioManager.MODE_NORMAL
            audio.isSpeakerphoneOn = false
        }
        DriverService.setMicActive(false)
        state.value = null
    }

    /** Başarı yöntemleri boş, hataları günlüğe yazan SdpObserver. */
    open class SimpleSdp : SdpObserver {
        /**
         * Subclasses override only the callback they need. Failures are logged and end the call.
         */
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String?) { Log.w(TAG, "sdp oluşturma hatası: $e"); main.post { AppState.say("Ses bağlantısı kurulamadı"); hangup("failed") } }
        override fun onSetFailure(e: String?) { Log.w(TAG, "sdp ayarlama hatası: $e"); main.post { AppState.say("Ses bağlantısı kurulamadı"); hangup("failed") } }
    }
}
