/*
 * Shows a subscription screen: it loads the subscription state from Api.subscription, lets the
 * user pick a plan and copy the payee details, uploads a payment receipt, and lists past payments.
 * Loading runs in a LaunchedEffect keyed on a reload counter, so bumping that counter after a
 * successful upload fetches everything again. A picked file goes through readReceipt on the IO
 * dispatcher, which returns a MIME type and a Base64 payload. That pair goes to Api.uploadReceipt
 * together with the selected plan id and the trimmed note. The uploading flag disables both picker
 * buttons and is checked again in the picker callback, so only one upload runs at a time.
 */
package tr.com.ixbetia.sofor.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tr.com.ixbetia.sofor.Api
import tr.com.ixbetia.sofor.ApiException
import tr.com.ixbetia.sofor.AppState

/**
 * Keeps all screen state in remembered Compose state; onBack is called only from the header's back
 * button.
 */
@Composable
fun SubscriptionScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null value means the first load has not finished or has failed; err then holds the failure
    // message.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Starts as "DAILY" and is matched against each plan's id. If the server sends no plan with
    // that id, no card is highlighted, but the value is still sent on upload.
    var plan by remember { mutableStateOf("DAILY") }
    var note by remember { mutableStateOf("") }
    var uploading by remember { mutableStateOf(false) }
    // Its only job is to key the LaunchedEffect below; incrementing it restarts the fetch.
    var reload by remember { mutableIntStateOf(0) }

    // Runs on first composition and on every reload change. The old data is not cleared, so it
    // stays on screen during a refetch. Only ApiException is caught, and err is reset after a
    // success.
    LaunchedEffect(reload) {
        try {
            data = Api.subscription()
            err = null
        } catch (e: ApiException) {
            err = e.message
        }
    }

    // One GetContent launcher serves both the image and the PDF buttons; the MIME filter passed to
    // launch decides which files the picker offers. The uri is null when the user cancels.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && !uploading) {
            uploading = true
            scope.launch {
                try {
                    // readReceipt can fail through error(), which throws IllegalStateException;
                    // that lands in the generic Exception branch below.
                    val (mime, b64) = readReceipt(ctx, uri)
                    Api.uploadReceipt(plan, mime, b64, note.trim())
                    AppState.say("Dekont gönderildi. Merkez onaylayınca sistemin açılacak.")
                    note = ""
                    // The refetch makes the new payment appear in the history list.
                    reload++
                } catch (e: ApiException) {
                    AppState.say(e.message ?: "Gönderilemedi")
                } catch (e: Exception) {
                    AppState.say(e.message ?: "Dosya okunamadı")
                } finally {
                    // Resets the flag on every outcome, so the picker buttons become enabled again
                    // after success and after failure.
                    uploading = false
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().background(Bg)) {
        Row(
            Modifier.fillMaxWidth().background(Brand).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Text("←", color = Color.White, fontSize = 24.sp) }
            Text(
                "Profil ve abonelik",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Copying the delegated state into a local val allows the null check to smart-cast d for
        // the rest of the body.
        val d = data
        // err is shown only while d is null. If a later refetch fails after one successful load,
        // the old data stays and the message is not displayed.
        if (d == null) {
            Column(Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (err != null) Text(err!!, color = Err) else CircularProgressIndicator()
            }
            // The early return skips all of the content below, leaving only the header and the
            // spinner or error.
            return
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Durum
            val active = d.optBoolean("active")
            // Returns an empty string when accessUntil is absent or JSON null, so the "Bitiş" line
            // then shows no date.
            val until = fmtUntil(d.optString("accessUntil"))
            Column(
                Modifier.fillMaxWidth()
                    .background(if (active) OkBg else Color(0xFFFDE8E8), RoundedCornerShape(16.dp))
                    .padding(18.dp),
            ) {
                Text(
                    if (active) "Aboneliğin aktif ✓" else "Aboneliğin yok",
                    color = if (active) Ok else Err,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    if (active) "Bitiş: $until" else "İş almak için paket seç, ödemeyi yap ve dekontu yükle. Merkez onaylayınca sistemin açılır.",
                    color = Color(0xFF4A5562),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            // Paketler
            Text("1. Paket seç", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // When "plans" is missing, only the step heading is rendered.
            d.optJSONArray("plans")?.let { arr ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    for (i in 0 until arr.length()) {
                        val p = arr.getJSONObject(i)
                        val id = p.optString("id")
                        // Selection is by id. Clicking a card sets plan, and the recomposition
                        // recolors every card.
                        val sel = plan == id
                        // weight(1f) splits the row width equally, so each extra plan narrows all
                        // the cards.
                        Column(
                            Modifier.weight(1f)
                                .background(if (sel) Brand else Color.White, RoundedCornerShape(14.dp))
                                .border(
                                    2.dp,
                                    if (sel) Brand else Color(0xFFE2E7EE),
                                    RoundedCornerShape(14.dp),
                                )
                                .clickable { plan = id }
                                .padding(horizontal = 6.dp, vertical = 14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(p.optString("label"), color = if (sel) Accent else Muted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            // optDouble yields NaN when "amount" is missing or not numeric, and
                            // that value is passed to fmtMoney unchanged.
                            Text(fmtMoney(p.optDouble("amount")), color = if (sel) Color.White else Color(0xFF17212B), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                            Text(p.optString("desc"), color = if (sel) Color.White.copy(0.8f) else Muted, fontSize = 12.sp)
                        }
                    }
                }
            }

            // IBAN
            Text("2. Havale / EFT yap", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // optString returns an empty string for missing keys, which the ifBlank fallbacks and
            // the disabled copy buttons below handle.
            val iban = d.optString("iban")
            val accountName = d.optString("accountName")
            Column(
                Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("Alıcı", color = Muted, fontSize = 12.sp)
                Text(accountName.ifBlank { "—" }, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("IBAN", color = Muted, fontSize = 12.sp)
                Text(iban.ifBlank { "Merkezden öğren" }, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Spaces are removed before copying, so an IBAN shown in groups of four is
                    // pasted as one unbroken string.
                    OutlinedButton(
                        onClick = {
                            val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cb.setPrimaryClip(ClipData.newPlainText("IBAN", iban.replace(" ", "")))
                            AppState.say("IBAN kopyalandı")
                        },
                        enabled = iban.isNotBlank(),
                    ) { Text("IBAN kopyala") }
                    OutlinedButton(
                        onClick = {
                            val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cb.setPrimaryClip(ClipData.newPlainText("Alıcı", accountName))
                            AppState.say("Alıcı adı kopyalandı")
                        },
                        enabled = accountName.isNotBlank(),
                    ) { Text("Alıcı adı kopyala") }
                }
                Text("Açıklamaya adını ve telefon numaranı yaz.", color = Warn, fontSize = 13.sp)
            }

            // Dekont
            Text("3. Dekontu yükle", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // An edit that would exceed 300 characters is ignored rather than truncated, so a
            // longer paste leaves the note unchanged.
            OutlinedTextField(
                value = note,
                onValueChange = { if (it.length <= 300) note = it },
                label = { Text("Açıklama (opsiyonel): tarih, referans no…") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { pick.launch("image/*") },
                enabled = !uploading,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Ok),
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) {
                Text(if (uploading) "Gönderiliyor…" else "📷 Dekont fotoğrafı seç", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            OutlinedButton(
                onClick = { pick.launch("application/pdf") },
                enabled = !uploading,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text("PDF dekont yükle") }

            // Geçmiş
            d.optJSONArray("history")?.let { hist ->
                if (hist.length() > 0) {
                    Text("Ödemelerim", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    for (i in 0 until hist.length()) {
                        val h = hist.getJSONObject(i)
                        val st = h.optString("status")
                        // Any status other than APPROVED or REJECTED, including a missing one, is
                        // shown as pending.
                        val (label, col) = when (st) {
                            "APPROVED" -> "Onaylandı" to Ok
                            "REJECTED" -> "Reddedildi" to Err
                            else -> "Onay bekliyor" to Warn
                        }
                        Column(
                            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(14.dp),
                        ) {
                            Row {
                                Text(
                                    "${h.optString("planLabel")} · ${fmtMoney(h.optDouble("amount"))}",
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.weight(1f),
                                )
                                Text(label, color = col, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                            Text(fmtDateTime(h.optString("createdAt")), color = Muted, fontSize = 12.sp)
                            // optString returns the text "null" for a JSON null, so a string
                            // comparison is needed here. fmtUntil guards against the same case.
                            if (st == "APPROVED" && h.optString("endsAt") != "null") {
                                Text("Bitiş: ${fmtUntil(h.optString("endsAt"))}", fontSize = 13.sp)
                            }
                            // The rejection reason line appears only when reviewNote is present
                            // and not blank.
                            if (st == "REJECTED" && h.optString("reviewNote").isNotBlank()) {
                                Text("Sebep: ${h.optString("reviewNote")}", color = Err, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            Spacer(Modifier.width(1.dp))
        }
    }
}

/**
 * Maps a null, blank or literal "null" value to an empty string; anything else is formatted by
 * fmtDateTime.
 */
private fun fmtUntil(s: String?): String {
    if (s.isNullOrBlank() || s == "null") return ""
    return fmtDateTime(s)
}

/** Seçilen dekontu oku; fotoğrafları yüklenebilir boyuta indir. */
private suspend fun readReceipt(ctx: Context, uri: Uri): Pair<String, String> = withContext(Dispatchers.IO) {
    // If the resolver cannot report a type, the file is treated as an image and goes down the
    // photo path.
    val mimeIn = ctx.contentResolver.getType(uri) ?: "image/jpeg"
    // The whole file is read into memory first, so the PDF size limit is checked only after
    // reading.
    val raw = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("Dosya okunamadı")
    if (mimeIn == "application/pdf") {
        // 7_340_032 is 7 × 1024 × 1024 bytes, which matches the 7 MB limit in the message. PDFs
        // are sent unchanged.
        if (raw.size > 7_340_032) error("PDF çok büyük (en fazla 7 MB)")
        return@withContext "application/pdf" to Base64.encodeToString(raw, Base64.NO_WRAP)
    }
    // Fotoğraf: en fazla 1600px + JPEG %82’ye indir
    val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
    BitmapFactory.decodeByteArray(raw, 0, raw.size, boundsOpts)
    val maxSide = 2000
    var sample = 1
    // Doubles the power-of-two sample size until the longest side divided by it is at most 2000.
    // For 4000x3000, 4000 > 2000 gives sample 2, and 2000 is not > 2000, so the loop stops. If the
    // bounds decode failed, the sizes are negative and sample stays 1.
    while (maxOf(boundsOpts.outWidth, boundsOpts.outHeight) / sample > maxSide) sample *= 2
    val sampleOpts = BitmapFactory.Options().apply { inSampleSize = sample }
    var bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size, sampleOpts) ?: error("Görsel açılamadı")
    // Scales the subsampled bitmap so its longest side becomes 1600. For 2000x1500, scale is 0.8,
    // giving 1600x1200; smaller images give a scale of at least 1 and are left as they are.
    val scale = 1600f / maxOf(bmp.width, bmp.height)
    if (scale < 1f) {
        bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
    }
    val out = ByteArrayOutputStream()
    // Every image is re-encoded as JPEG at quality 82, so a PNG input is also sent as image/jpeg.
    bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
    "image/jpeg" to Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
