/*
 * Keeps the app's persistent settings and sessions in one private SharedPreferences file named
 * "sofor", exposing each key as a property that reads on every access and writes asynchronously
 * with apply(). init must run before any property is used. The driver session (token) and the
 * passenger session (pax keys) sit under separate keys, so clearing one leaves the other intact.
 */
package tr.com.ixbetia.sofor

import android.content.Context
import android.content.SharedPreferences

/** Basit kalıcı ayarlar (SharedPreferences). */
object Prefs {
    /**
     * lateinit, so reading any property before init throws UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("sofor", Context.MODE_PRIVATE)
    }

    /**
     * Null means there is no driver session, and PushService drops incoming messages in that case.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    /**
     * A missing key yields "", and the elvis operator also covers a null return.
     */
    var lastPhone: String
        get() = sp.getString("lastPhone", "") ?: ""
        set(v) = sp.edit().putString("lastPhone", v).apply()

    /** Sunucuya gönderilmiş son FCM anahtarı. */
    var sentFcmToken: String?
        get() = sp.getString("sentFcmToken", null)
        set(v) = sp.edit().putString("sentFcmToken", v).apply()

    /**
     * This flag and the other Boolean flags below read as true until false is stored.
     */
    var voiceNav: Boolean                       // sesli yol tarifi
        get() = sp.getBoolean("voiceNav", true)
        set(v) = sp.edit().putBoolean("voiceNav", v).apply()

    var alarmSound: Boolean                     // alarm sesi
        get() = sp.getBoolean("alarmSound", true)
        set(v) = sp.edit().putBoolean("alarmSound", v).apply()

    var vibrate: Boolean                        // titreşim
        get() = sp.getBoolean("vibrate", true)
        set(v) = sp.edit().putBoolean("vibrate", v).apply()

    var tilt3d: Boolean                         // 3D (eğik) harita
        get() = sp.getBoolean("tilt3d", true)
        set(v) = sp.edit().putBoolean("tilt3d", v).apply()

    var keepScreenOn: Boolean                   // ekranı uyanık tut
        get() = sp.getBoolean("keepScreenOn", true)
        set(v) = sp.edit().putBoolean("keepScreenOn", v).apply()

    /** Son seçilen mod. Kayıtlı değilse, şoför oturumu varsa "driver" kabul edilir. */
    var mode: String?
        get() = sp.getString("mode", null) ?: if (token != null) "driver" else null
        set(v) = sp.edit().putString("mode", v).apply()

    // — Yolcunun kendi ayrı oturumu (şoför oturumuyla çakışmaz) —
    var paxToken: String?
        get() = sp.getString("paxToken", null)
        set(v) = sp.edit().putString("paxToken", v).apply()
    /**
     * Empty string when no passenger session has stored a name.
     */
    var paxName: String
        get() = sp.getString("paxName", "") ?: ""
        set(v) = sp.edit().putString("paxName", v).apply()
    var paxPhone: String
        get() = sp.getString("paxPhone", "") ?: ""
        set(v) = sp.edit().putString("paxPhone", v).apply()

    /**
     * Leaves the passenger session, the flags and mode in place; if mode was never stored, it
     * reads as null after this because its "driver" fallback depends on token.
     */
    fun clearSession() {
        sp.edit().remove("token").remove("sentFcmToken").apply()
    }
}
