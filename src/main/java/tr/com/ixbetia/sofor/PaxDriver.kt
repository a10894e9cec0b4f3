/*
 * Carries a driver's name, plate and phone; position and heading are nullable.
 */
package tr.com.ixbetia.sofor

data class PaxDriver(
    val name: String,
    val plate: String,
    val phone: String,
    val lat: Double?,
    val lng: Double?,
    val heading: Float?,
)
