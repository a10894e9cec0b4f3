/*
 * Immutable value type bundling fare figures, rush-hour text and rush flag.
 */
package tr.com.ixbetia.sofor

data class Fare(
    val base: Double,
    val baseKm: Double,
    val perKm: Double,
    val rushExtra: Double,
    val rushHours: String,
    val rushNow: Boolean,
)
