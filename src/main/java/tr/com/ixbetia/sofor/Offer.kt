/*
 * Builds offers from a JSON object or a push data map, converting the server's remaining seconds
 * into an elapsedRealtime deadline at parse time, so secondsLeft counts down independently of
 * wall-clock changes. Both factories default to 30 seconds.
 */
package tr.com.ixbetia.sofor

import android.os.SystemClock
import org.json.JSONObject

/**
 * Gelen müşteri teklifi. JSON'dan ya da push data map'inden hidrate olur;
 * [Offer.secondsLeft] deadline'a kalan süreyi verir, sıfırın altına düşmez.
 */
data class Offer(
    val id: String,
    val jobId: String,
    val address: String,
    val lat: Double?,
    val lng: Double?,
    val note: String,
    val dropAddress: String,
    val distanceKm: Double?,
    /** SystemClock.elapsedRealtime() tabanlı referans; wall-clock'tan bağımsız. */
    val deadline: Long,
    val totalSec: Int,
) {
    /**
     * Example: deadline 12000 and now 9500 give 2.5; once now passes the deadline the result stays
     * 0.0.
     */
    fun secondsLeft(now: Long = SystemClock.elapsedRealtime()): Double =
        ((deadline - now) / 1000.0).coerceAtLeast(0.0)

    companion object {
        // getString throws when id is absent, while optString turns missing string fields into
        // empty ones.
        fun from(o: JSONObject): Offer {
            // Gelen kalan süreden elapsedRealtime tabanlı yeni bir deadline kuruyoruz.
            val left = o.optDouble("secondsLeft", 30.0)
            // totalSec truncates left, so 12.7 gives 12 and 0.4 is raised to 1.
            return Offer(
                id = o.getString("id"),
                jobId = o.optString("jobId"),
                address = o.optString("address"),
                lat = o.optNullableDouble("lat"),
                lng = o.optNullableDouble("lng"),
                note = o.optString("note"),
                dropAddress = o.optString("dropAddress"),
                distanceKm = o.optNullableDouble("distanceKm"),
                deadline = SystemClock.elapsedRealtime() + (left * 1000).toLong(),
                totalSec = left.toInt().coerceAtLeast(1),
            )
        }

        /**
         * Push'ın data map'inden hidrate eder. `offerId` yoksa null döner;
         * eksik alanlar nullable + boş string olarak doldurulur.
         */
        fun fromPush(d: Map<String, String>): Offer? {
            // A missing offerId returns null instead of throwing.
            val id = d["offerId"] ?: return null
            // Non-numeric text such as "abc" also falls back to 30 seconds.
            val left = d["secondsLeft"]?.toDoubleOrNull() ?: 30.0
            // dropAddress is always empty for push offers.
            return Offer(
                id = id,
                jobId = d["jobId"] ?: "",
                address = d["address"] ?: "",
                lat = d["lat"]?.toDoubleOrNull(),
                lng = d["lng"]?.toDoubleOrNull(),
                note = d["note"] ?: "",
                dropAddress = "",
                distanceKm = d["distanceKm"]?.toDoubleOrNull(),
                deadline = SystemClock.elapsedRealtime() + (left * 1000).toLong(),
                totalSec = left.toInt().coerceAtLeast(1),
            )
        }
    }
}
