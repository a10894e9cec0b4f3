/*
 * Holds a route quote: distance, duration, price, rush surcharge and route coordinate pairs.
 */
package tr.com.ixbetia.sofor

data class Quote(
    val distanceKm: Double, val durationMin: Int, val price: Double,
    val rush: Boolean, val rushExtra: Double, val coords: List<Pair<Double, Double>>,
)
