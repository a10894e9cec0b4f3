/*
 * Turns a ride JSON object into an immutable Ride and classifies its status. Ride.from reads each
 * field through the private dbl and str helpers, so absent or JSON-null values become Kotlin null,
 * and passes the routeCoords array to coords. isOpen and searching are recomputed from status on
 * each access.
 */
package tr.com.ixbetia.sofor

import org.json.JSONArray
import org.json.JSONObject

/** Yolculuk kaydı. isOpen: yolculuk sürüyor; searching: henüz sürücü aranıyor. */
data class Ride(
    val id: String,
    val status: String,
    val address: String,
    val lat: Double?,
    val lng: Double?,
    val dropAddress: String,
    val dropLat: Double?,
    val dropLng: Double?,
    val price: Double?,
    val createdAt: String?,
    val completedAt: String?,
    val cancelledAt: String?,
    val routeCoords: List<Pair<Double, Double>>,
    val etaMin: Int?,
    val driver: PaxDriver?,
) {
    /**
     * Every searching status is also open; matching is exact, so any other status string,
     * including a lowercase one, counts as neither.
     */
    val isOpen get() = status in setOf("PENDING", "OFFERED", "NO_DRIVER", "ACCEPTED", "ARRIVED", "PICKED_UP")
    val searching get() = status in setOf("PENDING", "OFFERED", "NO_DRIVER")

    companion object {
        // isNull is true for a missing key as well as for JSON null, and optDouble returns NaN for
        // a non-numeric value, which is also turned into null.
        private fun JSONObject.dbl(k: String): Double? = if (isNull(k)) null else optDouble(k).takeIf { !it.isNaN() }
        private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)

        // Only id and status are required, since getString throws JSONException when either is
        // missing; absent addresses become empty strings.
        fun from(o: JSONObject): Ride {
            return Ride(
                id = o.getString("id"),
                status = o.getString("status"),
                address = o.optString("address"),
                lat = o.dbl("lat"),
                lng = o.dbl("lng"),
                dropAddress = o.optString("dropAddress"),
                dropLat = o.dbl("dropLat"),
                dropLng = o.dbl("dropLng"),
                price = o.dbl("price"),
                createdAt = o.str("createdAt"),
                completedAt = o.str("completedAt"),
                cancelledAt = o.str("cancelledAt"),
                routeCoords = coords(o.optJSONArray("routeCoords")),
                etaMin = if (o.isNull("etaMin")) null else o.optInt("etaMin"),
                driver = o.optJSONObject("driver")?.let {
                    PaxDriver(
                        it.optString("name"),
                        it.optString("plate"),
                        it.optString("phone"),
                        it.dbl("lat"),
                        it.dbl("lng"),
                        it.dbl("heading")?.toFloat(),
                    )
                },
            )
        }

        fun coords(a: JSONArray?): List<Pair<Double, Double>> {
            if (a == null) return emptyList()
            val out = mutableListOf<Pair<Double, Double>>()
            for (i in 0 until a.length()) {
                // Entries that are not arrays are skipped, but an entry with fewer than two
                // numbers still gives a pair holding NaN, e.g. [36.9] becomes (36.9, NaN).
                val p = a.optJSONArray(i) ?: continue
                out.add(p.optDouble(0) to p.optDouble(1))
            }
            return out
        }
    }
}
