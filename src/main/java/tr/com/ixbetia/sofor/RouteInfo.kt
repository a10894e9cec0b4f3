/*
 * Holds one candidate route and converts it to and from JSON. toJson writes each coordinate as a
 * [first, second] array and each step as an object whose at array holds lat then lng, and from
 * reads the same keys back. toJson writes no chosenBy key.
 */
package tr.com.ixbetia.sofor

import org.json.JSONArray
import org.json.JSONObject

/** Rota adayı. chosenBy: seçimi yapan kaynak (yoksa null). */
data class RouteInfo(
    val index: Int,
    val distanceKm: Double,
    val durationMin: Double,
    val coords: List<Pair<Double, Double>>,
    val steps: List<RouteStep>,
    val chosenBy: String?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("index", index)
        put("distanceKm", distanceKm)
        put("durationMin", durationMin)
        put("coords", JSONArray().apply { coords.forEach { put(JSONArray().put(it.first).put(it.second)) } })
        put("steps", JSONArray().apply {
            steps.forEach { s ->
                put(JSONObject().put("text", s.text).put("distanceM", s.distanceM).put("sign", s.sign)
                    .put("at", JSONArray().put(s.lat).put(s.lng)))
            }
        })
    }

    companion object {
        fun from(o: JSONObject): RouteInfo {
            // Missing coords or steps arrays give empty lists. Each coords entry must be an array
            // of two numbers, though, because getJSONArray and getDouble throw JSONException
            // otherwise, unlike the lenient step parsing below.
            val arr = o.optJSONArray("coords") ?: JSONArray()
            val stepsArr = o.optJSONArray("steps") ?: JSONArray()
            return RouteInfo(
                index = o.optInt("index"),
                distanceKm = o.optDouble("distanceKm", 0.0),
                durationMin = o.optDouble("durationMin", 0.0),
                coords = (0 until arr.length()).map { k ->
                    val p = arr.getJSONArray(k); p.getDouble(0) to p.getDouble(1)
                },
                steps = (0 until stepsArr.length()).map { k ->
                    val s = stepsArr.getJSONObject(k); val at = s.optJSONArray("at")
                    // A step without an at array is placed at 0.0, 0.0; a missing distanceM
                    // becomes 0.0 and a missing sign becomes 0.
                    RouteStep(s.optString("text"), s.optDouble("distanceM", 0.0),
                        at?.optDouble(0) ?: 0.0, at?.optDouble(1) ?: 0.0, s.optInt("sign"))
                },
                chosenBy = o.optNullableString("chosenBy"),
            )
        }
    }
}
