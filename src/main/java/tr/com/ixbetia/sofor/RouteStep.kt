package tr.com.ixbetia.sofor

/** Yol adımı. */
data class RouteStep(
    val text: String,
    val distanceM: Double,
    val lat: Double,
    val lng: Double,
    val sign: Int
)
