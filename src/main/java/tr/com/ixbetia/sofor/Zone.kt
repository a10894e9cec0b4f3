/*
 * Builds a named zone from JSON, turning each two-number array in its polygon into a coordinate
 * pair.
 */
package tr.com.ixbetia.sofor

import org.json.JSONArray
import org.json.JSONObject

data class Zone(val name: String, val polygon: List<Pair<Double, Double>>) {
    companion object {
        fun from(o: JSONObject): Zone {
            // A missing polygon key gives a zone with no points rather than an error.
            val pts = o.optJSONArray("polygon") ?: JSONArray()
            return Zone(o.optString("name"), (0 until pts.length()).map {
                val p = pts.getJSONArray(it)
                p.getDouble(0) to p.getDouble(1)
            })
        }
    }
}
