/*
 * Checks a JSON feed for a newer build, publishes the result through state flows, and on request
 * downloads the APK and hands it to the system installer. check() must run first: it fills
 * available only for a newer version, and downloadAndInstall returns at once while available is
 * null. During a download, progress rises from 0 toward 1 and is reset to null when the attempt
 * ends, whether it succeeded or failed. On API 26+ the install permission is checked first, and if
 * it is missing the user is sent to settings instead of downloading.
 */
package tr.com.ixbetia.sofor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * Web/APK güncellemesi: version.json'u çekip yeni sürüm varsa kullanıcıya gösterir,
 * "Güncelle" denince APK'yı indirip sistemin kurucusunu açar.
 */
object Updater {

    /** Kurulu sürüm kodu. */
    val current: Int get() = BuildConfig.VERSION_CODE
    private val FEED = System.getProperty("karga.updates") ?: "https://updates.example/indir/version.json"

    data class Info(val code: Int, val name: String, val url: String, val minCode: Int, val notes: String)

    /** Bekleyen güncelleme (yeni sürüm varsa). */
    val available = MutableStateFlow<Info?>(null)

    /** İndirme ilerlemesi 0f..1f, indirmiyor/belirsizse null. */
    val progress = MutableStateFlow<Float?>(null)

    /** Kullanıcı güncellemeyi erteledi mi. */
    val postponed = MutableStateFlow(false)

    /**
     * The update is forced when the feed's minimum code is above the installed one: minCode 18
     * with current 17 gives true. A null info, or a feed without minVersionCode (which defaults to
     * 0), gives false.
     */
    fun isForced(i: Info?): Boolean = i != null && i.minCode > current

    suspend fun check() {
        val remote = withContext(Dispatchers.IO) {
            // Any failure (network error, non-200 status, malformed JSON, or missing versionCode
            // or url) becomes null, so available is cleared and no exception escapes.
            runCatching {
                val c = URL(FEED).openConnection() as HttpURLConnection
                c.connectTimeout = 8000
                c.readTimeout = 8000
                c.useCaches = false // önbellek atlanır, her zaman güncel feed
                c.setRequestProperty("Cache-Control", "no-cache")
                try {
                    if (c.responseCode != 200) return@runCatching null
                    val text = c.inputStream.bufferedReader().use { it.readText() }
                    val j = JSONObject(text)
                    Info(
                        j.getInt("versionCode"),
                        j.optString("versionName"),
                        j.getString("url"),
                        j.optInt("minVersionCode", 0),
                        j.optString("notes")
                    )
                } finally {
                    c.disconnect()
                }
            }.getOrNull()
        }
        // Only strictly newer builds are kept: code 17 equals current and clears available, while
        // code 18 is published.
        available.value = remote?.takeIf { it.code > current }
    }

    suspend fun downloadAndInstall(ctx: Context) {
        val info = available.value ?: return
        // Without install permission nothing is downloaded, and the user must tap Update again
        // after granting it.
        if (Build.VERSION.SDK_INT >= 26 && !ctx.packageManager.canRequestPackageInstalls()) {
            AppState.say("\"Bu kaynaktan izin ver\" seçeneğini aç, sonra tekrar Güncelle'ye bas")
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        // Set before the download starts; the finally block clears it so the UI stops showing
        // progress after both success and failure.
        progress.value = 0f
        try {
            val file = withContext(Dispatchers.IO) { download(ctx, info) }
            // API 24+ FileProvider URI'si, öncesinde doğrudan dosya URI'si.
            val uri = if (Build.VERSION.SDK_INT >= 24) {
                FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
            } else Uri.fromFile(file)
            // Kurucu yeni görevde açılır ve URI'yi okuma izni alır.
            val launch = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(launch)
        } catch (e: Exception) {
            // Failures thrown by download(), such as a non-https URL or a non-200 server status,
            // reach the user through their message text.
            AppState.say("Güncelleme indirilemedi: ${e.message ?: "bağlantı hatası"}")
        } finally {
            progress.value = null
        }
    }

    /** İndirir + diske yazar + ilerlemeyi yayınlar. Eski sürüm APK'larını temizler. */
    private fun download(ctx: Context, info: Info): File {
        val source = URL(info.url)
        // Only https addresses are accepted; anything else throws, and downloadAndInstall reports
        // it.
        if (!source.protocol.equals("https", ignoreCase = true)) error("desteklenmeyen adres")
        // API 24+: FileProvider ile paylaşılmak üzere dahili dosyalara yazılır;
        // öncesinde dış önbelleğe (yoksa dahili önbelleğe).
        val dir = if (Build.VERSION.SDK_INT >= 24) File(ctx.filesDir, "updates")
        else ctx.externalCacheDir ?: ctx.cacheDir
        dir.mkdirs()
        // Every previous .apk in the folder is deleted before writing, so only this version's file
        // remains.
        dir.listFiles()?.forEach { if (it.name.endsWith(".apk")) it.delete() }
        val apk = File(dir, "karga-${info.code}.apk")

        val c = source.openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 30000
        try {
            if (c.responseCode != 200) error("sunucu ${c.responseCode}")
            // An unknown or zero length becomes -1, and progress then stays at 0 for the whole
            // download.
            val total = c.contentLengthLong.takeIf { it > 0 } ?: -1L
            c.inputStream.use { input ->
                apk.outputStream().use { out ->
                    val buf = ByteArray(65_536)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // For example, 32768 of 131072 bytes gives 0.25; the clamp keeps the value
                        // at 1 if more bytes arrive than were announced.
                        if (total > 0) progress.value = (done.toFloat() / total).coerceIn(0f, 1f)
                    }
                }
            }
        } finally {
            c.disconnect()
        }
        // API 24 öncesi kurucu dosyayı doğrudan okur; dünya-okunur işaretle.
        if (Build.VERSION.SDK_INT < 24) apk.setReadable(true, false)
        return apk
    }
}
