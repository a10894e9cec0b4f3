/*
 * Passenger REST client for /api/pax, sharing Api's transport but authenticating with the
 * passenger token. All calls suspend on Dispatchers.IO and throw ApiException; PaxState handles
 * a 401 itself by logging out.
 */
package tr.com.ixbetia.sofor

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object PaxApi {
    data class Me(val name: String, val phone: String)

    private suspend fun go(method: String, path: String, body: JSONObject? = null) =
        withContext(Dispatchers.IO) { Api.request(method, "/api/pax$path", body, Prefs.paxToken) }

    private fun place(p: PaxPlace) = JSONObject().put("lat", p.lat).put("lng", p.lng).put("address", p.address)

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Returns the new passenger token. */
    suspend fun login(name: String, phone: String): String =
        go("POST", "/login", JSONObject().put("name", name).put("phone", phone)).getString("token")

    suspend fun me(): Me = go("GET", "/me").let { Me(it.optString("name"), it.optString("phone")) }

    /** The anchor ride (or the latest open one) and unseen announcements. */
    suspend fun current(anchor: String?, gps: List<Pair<Double, Double>>): Pair<Ride?, List<Announcement>> {
        val b = JSONObject().put("anchor", anchor)
            .put("gps", JSONArray().apply { gps.forEach { put(JSONArray().put(it.first).put(it.second)) } })
        val r = go("POST", "/current", b)
        return r.optJSONObject("ride")?.let { Ride.from(it) } to Announcement.list(r.optJSONArray("announcements"))
    }

    suspend fun places(q: String): List<GeoHit> = go("GET", "/places?q=${enc(q)}").optJSONArray("places")
        .mapObjects { GeoHit(it.optString("label"), it.optDouble("lat"), it.optDouble("lng")) }

    suspend fun quote(from: PaxPlace, to: PaxPlace): Quote =
        go("POST", "/quote", JSONObject().put("from", place(from)).put("to", place(to))).getJSONObject("quote").let {
            Quote(it.optDouble("distanceKm", 0.0), it.optInt("durationMin"), it.optDouble("price", 0.0),
                it.optBoolean("rush"), it.optDouble("rushExtra", 0.0), Ride.coords(it.optJSONArray("coords")))
        }

    suspend fun fare(): Fare = go("GET", "/fare").getJSONObject("fare").let {
        Fare(it.optDouble("base", 0.0), it.optDouble("baseKm", 0.0), it.optDouble("perKm", 0.0),
            it.optDouble("rushExtra", 0.0), it.optString("rushHours"), it.optBoolean("rushNow"))
    }

    suspend fun request(from: PaxPlace, to: PaxPlace, note: String): Ride = Ride.from(
        go("POST", "/rides", JSONObject().put("from", place(from)).put("to", place(to)).put("note", note)).getJSONObject("ride"))

    suspend fun history(): List<Ride> = go("GET", "/rides").optJSONArray("rides").mapObjects { Ride.from(it) }

    suspend fun cancel(rideId: String): Ride = Ride.from(go("POST", "/rides/${enc(rideId)}/cancel").getJSONObject("ride"))

    suspend fun seen(announcementId: String) { go("POST", "/announcements/${enc(announcementId)}/seen") }
}
