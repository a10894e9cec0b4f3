/*
 * Immutable value pairing a text label with latitude and longitude coordinates.
 */
package tr.com.ixbetia.sofor

data class GeoHit(val label: String, val lat: Double, val lng: Double)
