/*
 * Holds one location whose coordinates, unlike PaxDriver's, are never null.
 */
package tr.com.ixbetia.sofor

data class PaxPlace(val lat: Double, val lng: Double, val address: String)
