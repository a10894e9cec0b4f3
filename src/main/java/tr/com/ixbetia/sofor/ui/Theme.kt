/*
 * Holds the brand colors and a light Material 3 scheme that SoforTheme applies to composable
 * content, a rounded logo image, and shared formatting helpers. The time helpers parse UTC
 * timestamps that carry milliseconds and a literal Z, then format them in Istanbul time. A bad or
 * null timestamp gives an empty string or null, not an exception. Every helper reuses the same
 * top-level formatter instances.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import tr.com.ixbetia.sofor.R
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// ─── Brand palette ─────────────
val Brand      = Color(0xFF6B0101)
val Brand2     = Color(0xFF8A0A0D)
val BrandDark  = Color(0xFF3E0102)
val Accent     = Color(0xFFFFFFFF)

val Ok         = Color(0xFF1F9D55)
val OkBg       = Color(0xFFE5F6EC)
val Warn       = Color(0xFF8A0A0D)  // Brand2 ile aynı
val WarnBg     = Color(0xFFFAE8E8)
val Err        = Color(0xFF991B1B)
val Muted      = Color(0xFF64748B)
val Bg         = Color(0xFFFAF8F8)

private val scheme = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    secondary = Brand2,
    onSecondary = Color.White,
    background = Bg,
    surface = Color.White,
    error = Err,
)

@Composable
fun SoforTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}

@Composable
fun KargaLogo(size: Dp, modifier: Modifier = Modifier) {
    // The corner radius scales with the size at 24% of it, so a 40 dp logo gets 9.6 dp corners.
    val shape = RoundedCornerShape(size * 0.24f)
    // Köşeleri yuvarlatılmış, beyaz çerçeveli logo görseli.
    val logo = painterResource(R.drawable.karga_logo)
    val border = Dp(2.5f)
    // Clipping comes before the border, so the cropped image stays inside the rounded shape and
    // the white border follows the same outline.
    Image(
        painter = logo,
        contentDescription = "KARGA",
        contentScale = ContentScale.Crop,
        modifier = modifier
            .size(size)
            .clip(shape)
            .border(border, Color.White, shape)
    )
}

// ───────────────────────────────────────────────────────────
// Format helper'ları
// ───────────────────────────────────────────────────────────

private val tr = Locale("tr", "TR")
/**
 * The currency is set to TRY and Turkish locale grouping is used, with at most two fraction
 * digits.
 */
private val money = NumberFormat.getCurrencyInstance(tr).apply {
    currency = Currency.getInstance("TRY"); maximumFractionDigits = 2
}

/**
 * A null amount shows an em dash instead of a zero amount.
 */
fun fmtMoney(v: Double?): String = if (v == null) "—" else money.format(v)

/** Telefonu 05XX XXX XX XX biçimine çevirir (+90XXXXXXXXXX, 0XXXXXXXXXX normalize). */
fun fmtPhone(p: String): String {
    // For example, "+90 532 123 45 67" becomes "905321234567", then "5321234567" after the 90 is
    // dropped, and finally "0532 123 45 67".
    var d = p.filter { it.isDigit() }
    if (d.length == 12 && d.startsWith("90")) d = d.substring(2)
    if (d.length == 11 && d.startsWith("0")) d = d.substring(1)
    // Anything that is not ten digits after the prefixes are removed comes back exactly as it was
    // given.
    if (d.length != 10) return p
    return "0${d.substring(0, 3)} ${d.substring(3, 6)} ${d.substring(6, 8)} ${d.substring(8, 10)}"
}

/** Telefonu "tel:" URI'sine çevirir; 10 haneli numaralara başa 0 eklenir. */
fun telUri(p: String): String {
    var d = p.filter { it.isDigit() }
    if (d.length == 12 && d.startsWith("90")) d = d.substring(2)
    if (d.length == 11 && d.startsWith("0")) d = d.substring(1)
    // Unlike fmtPhone, input that is not ten digits still produces a tel: URI built from its
    // digits alone.
    return "tel:" + (if (d.length == 10) "0$d" else d)
}

/**
 * Returns epoch milliseconds, or null when the input is null or does not match the pattern
 * exactly; a timestamp without the .SSS part fails.
 */
fun parseIso(iso: String?): Long? = iso?.let {
    try { isoParser.parse(it)?.time } catch (_: Throwable) { null }
}

/**
 * The 'Z' is matched as literal text, so the zone comes from the UTC setting and not from the
 * string.
 */
private val isoParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}
private val timeOut = SimpleDateFormat("HH:mm", tr).apply {
    timeZone = TimeZone.getTimeZone("Europe/Istanbul")
}
private val dateOut = SimpleDateFormat("d MMM HH:mm", tr).apply {
    timeZone = TimeZone.getTimeZone("Europe/Istanbul")
}

fun fmtTime(iso: String?): String = iso?.let {
    runCatching { isoParser.parse(it)?.let { d -> timeOut.format(d) } }.getOrNull()
} ?: ""

fun fmtDateTime(iso: String?): String = iso?.let {
    runCatching { isoParser.parse(it)?.let { d -> dateOut.format(d) } }.getOrNull()
} ?: ""

// YYYY-MM-DD (İstanbul)
private val dayOut = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("Europe/Istanbul")
}

/**
 * Returns the calendar day in Istanbul time, so a late-evening UTC instant can fall on the next
 * day. Its format matches today(), so the two results compare as plain strings.
 */
fun dayOf(iso: String?): String? = iso?.let {
    runCatching { isoParser.parse(it)?.let { d -> dayOut.format(d) } }.getOrNull()
}

fun today(): String = dayOut.format(Date())

/** "fiyat" metnini sayıya çevirir. null = boş; NaN = geçersiz veya negatif.
 * TR ayracı: "950,50" veya "1.200,50" → nokta binlik, virgül ondalık.
 * Virgül yoksa metin olduğu gibi sayıya çevrilir. ₺ / TL / boşluk temizlenir. */
fun parsePrice(raw: String): Double? {
    val cleaned = raw.trim()
        .replace(" ", "")
        .replace("₺", "")
        .replace("TL", "", ignoreCase = true)
    if (cleaned.isEmpty()) return null
    // When there is a comma, dots are treated as thousands separators, so "1.200,50" becomes
    // "1200.50" and then 1200.5. With no comma, "1.200" parses as 1.2.
    val normalized = if (cleaned.contains(',')) {
        cleaned.replace(".", "").replace(',', '.')
    } else cleaned
    val n = normalized.toDoubleOrNull()
    // NaN marks text that is unparseable or negative, as distinct from empty text (null). NaN
    // never equals itself, so it must be tested with isNaN.
    return if (n == null) Double.NaN else if (n < 0.0) Double.NaN else n
}

/** Adresin ilk parçası (virgüle kadar), başlık olarak gösterilir. */
fun shortAddress(s: String): String = s.substringBefore(',').trim().ifEmpty { s }
