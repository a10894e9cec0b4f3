/*
 * Plays looping offer and ring sounds with vibration, plus one-shot notification pings, through a
 * singleton that holds two MediaPlayer slots. Each start call first stops its own slot, so at most
 * one offer player and one ring player are held at a time. The offer stops itself after a timeout
 * posted to the main looper. Prefs.alarmSound picks the audio usage and Prefs.vibrate gates
 * vibration. The vibrator is shared: stopOffer cancels it outright, while stopRing cancels it only
 * when no offer player is held.
 */
package tr.com.ixbetia.sofor

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Sesli uyarılar + titreşim. Sesin hangi kanaldan çıkacağını
 * Prefs.alarmSound belirler: true → alarm kanalı,
 * false → zil sesi kanalı.
 */
object Alerts {

    /**
     * Null when no offer sound is playing or when building the player failed.
     */
    private var offerPlayer: MediaPlayer? = null
    private var ringPlayer: MediaPlayer? = null
    /**
     * Bound to the main looper, so the timeout runs on the main thread whichever thread called
     * startOffer.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as one instance so removeCallbacks can cancel a pending timeout.
     */
    private val stopRunnable = Runnable { stopOffer() }

    private fun alertAttrs(): AudioAttributes {
        val usage = if (Prefs.alarmSound) AudioAttributes.USAGE_ALARM
        else AudioAttributes.USAGE_NOTIFICATION_RINGTONE
        return AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
    }

    private fun vibrator(ctx: Context): Vibrator? = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    /** Yeni iş teklifi: öttür + titret. En geç maxMs (1–90 sn) sonra stopOffer(). */
    fun startOffer(ctx: Context, maxMs: Long) {
        stopOffer()
        val c = ctx.applicationContext
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) ?: return
        val p = MediaPlayer()
        try {
            offerPlayer = p.apply {
                setAudioAttributes(alertAttrs())
                setDataSource(c, uri)
                isLooping = true
                prepare()
                start()
            }
        } catch (_: Exception) {
            p.release()
            offerPlayer = null
        }
        // Waits 0 ms, then vibrates 700, pauses 400, vibrates 700, pauses 400; repeat index 0
        // loops this until cancelled.
        vibrate(c, longArrayOf(0, 700, 400, 700, 400), 0)
        handler.removeCallbacks(stopRunnable)
        // Clamped, so 500 becomes 1000 ms and 120000 becomes 90000 ms.
        handler.postDelayed(stopRunnable, maxMs.coerceIn(1000, 90_000))
    }

    fun stopOffer() {
        handler.removeCallbacks(stopRunnable)
        // runCatching lets release still run if stop throws because the player is not in a playing
        // state.
        offerPlayer?.let { runCatching { it.stop() }; it.release() }
        offerPlayer = null
        // No context is passed in, so AppState.app is used to reach the vibrator.
        runCatching { vibrator(AppState.app)?.cancel() }
    }

    /** Zil sesini döngüde çal + titret; stopRing() ile durur. */
    fun startRing(ctx: Context) {
        stopRing()
        val c = ctx.applicationContext
        // Unlike startOffer, there is no alarm-tone fallback here.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) ?: return
        val p = MediaPlayer()
        try {
            ringPlayer = p.apply {
                setAudioAttributes(alertAttrs())
                setDataSource(c, uri)
                isLooping = true
                prepare()
                start()
            }
        } catch (_: Exception) {
            p.release()
            ringPlayer = null
        }
        // One second on, one second off, looping from index 0.
        vibrate(c, longArrayOf(0, 1000, 1000), 0)
    }

    fun stopRing() {
        ringPlayer?.let { runCatching { it.stop() }; it.release() }
        ringPlayer = null
        // Teklif sesi hâlâ çalıyorsa titreşimi onun için bırak.
        if (offerPlayer == null) {
            runCatching { vibrator(AppState.app)?.cancel() }
        }
    }

    /** Tek kısa bildirim sesi + titreşim. */
    fun ping(ctx: Context) {
        val c = ctx.applicationContext
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return
        val p = MediaPlayer()
        try {
            p.apply {
                setAudioAttributes(alertAttrs())
                setDataSource(c, uri)
                // No field keeps this player, so it releases itself when playback finishes.
                setOnCompletionListener { it.release() }
                prepare()
                start()
            }
        } catch (_: Exception) { p.release() }
        // Repeat -1 plays the pattern once: 250 ms on, 150 off, 250 on.
        vibrate(c, longArrayOf(0, 250, 150, 250), -1)
    }

    private fun vibrate(ctx: Context, pattern: LongArray, repeat: Int) {
        // Only starting is gated; the cancel calls in the stop methods run regardless.
        if (!Prefs.vibrate) return
        val v = vibrator(ctx) ?: return
        runCatching {
            // API 26 and above use VibrationEffect; older versions use the deprecated pattern
            // overload.
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(pattern, repeat))
            else @Suppress("DEPRECATION") v.vibrate(pattern, repeat)
        }
    }
}
