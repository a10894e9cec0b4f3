/*
 * Driver REST client for /api/driver on the server at base, built on HttpURLConnection and
 * org.json. Every call except sendLocationBlocking suspends and runs on Dispatchers.IO. Failures
 * throw ApiException: the server's {error} text with its status, or status 0 when the server
 * cannot be reached. A 401 on a request that carried the driver token ends the session through
 * AppState.onUnauthorized.
 */
package tr.com.ixbetia.sofor

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Api {
    /** The karga.api system property (tests) overrides the build's API_BASE. */
    val base: String get() = System.getProperty("karga.api") ?: BuildConfig.API_BASE

    /** Profile and live state returned by /me; counts and versions are null when not sent. */
    data class Me(
        val driver: Driver,
        val supportPhone: String,
        val whatsappPhone: String,
        val unreadMessages: Int,
        val subscriptionActive: Boolean,
        val todayCount: Int?,
        val todayRevenue: Double?,
        val zonesVersion: Int?,
        val job: Job?,
        val offer: Offer?,
    )

    /** Blocking request with an optional Bearer token; shared with PaxApi. */
    internal fun request(method: String, url: String, body: JSONObject?, token: String?): JSONObject {
        val c = URL(base + url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            c.setRequestProperty("Accept", "application/json")
            if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (code >= 400) throw ApiException(code, json?.optNullableString("error") ?: "Hata ($code)")
            return json ?: JSONObject()
        } catch (e: IOException) {
            throw ApiException(0, "Sunucuya ulaşılamadı")
        } finally {
            c.disconnect()
        }
    }

    private fun call(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject {
        val token = if (auth) Prefs.token else null
        try {
            return request(method, "/api/driver$path", body, token)
        } catch (e: ApiException) {
            // Only a rejected session token logs out; a wrong password on login does not.
            if (e.status == 401 && token != null) AppState.onUnauthorized()
            throw e
        }
    }

    private suspend fun go(method: String, path: String, body: JSONObject? = null, auth: Boolean = true) =
        withContext(Dispatchers.IO) { call(method, path, body, auth) }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    suspend fun login(phone: String, password: String): Pair<String, Driver> =
        go("POST", "/login", JSONObject().put("phone", phone).put("password", password), auth = false)
            .let { it.getString("token") to Driver.from(it.getJSONObject("driver")) }

    /** The account waits for the centre's approval before it can log in. */
    suspend fun register(name: String, phone: String, password: String, plate: String) {
        go("POST", "/register", JSONObject().put("name", name).put("phone", phone)
            .put("password", password).put("plate", plate), auth = false)
    }

    suspend fun me(): Me = go("GET", "/me").let {
        Me(
            driver = Driver.from(it.getJSONObject("driver")),
            supportPhone = it.optString("supportPhone"),
            whatsappPhone = it.optString("whatsappPhone"),
            unreadMessages = it.optInt("unreadMessages"),
            subscriptionActive = it.optBoolean("subscriptionActive", true),
            todayCount = it.optNullableDouble("todayCount")?.toInt(),
            todayRevenue = it.optNullableDouble("todayRevenue"),
            zonesVersion = it.optNullableDouble("zonesVersion")?.toInt(),
            job = it.optJSONObject("job")?.let { j -> Job.from(j) },
            offer = it.optJSONObject("offer")?.let { o -> Offer.from(o) },
        )
    }

    suspend fun setOnline(online: Boolean): Driver =
        Driver.from(go("POST", "/online", JSONObject().put("online", online)).getJSONObject("driver"))

    /** Blocking; true when the server stored the location. */
    fun sendLocationBlocking(lat: Double, lng: Double, heading: Float?, acc: Float?): Boolean {
        val b = JSONObject().put("lat", lat).put("lng", lng)
        if (heading != null) b.put("heading", heading.toDouble())
        if (acc != null) b.put("accuracy", acc.toDouble())
        return call("POST", "/location", b).optBoolean("ok")
    }

    suspend fun zones(): List<Zone> = go("GET", "/zones").optJSONArray("zones").mapObjects { Zone.from(it) }

    suspend fun history(): List<Job> = go("GET", "/history").optJSONArray("jobs").mapObjects { Job.from(it) }

    suspend fun acceptOffer(offerId: String): Job = Job.from(go("POST", "/offers/${enc(offerId)}/accept").getJSONObject("job"))

    suspend fun rejectOffer(offerId: String) { go("POST", "/offers/${enc(offerId)}/reject") }

    suspend fun arrived(jobId: String): Job = Job.from(go("POST", "/jobs/${enc(jobId)}/arrived").getJSONObject("job"))

    suspend fun pickedUp(jobId: String): Job = Job.from(go("POST", "/jobs/${enc(jobId)}/picked-up").getJSONObject("job"))

    /** A null price keeps the job's quoted price. */
    suspend fun complete(jobId: String, price: Double?): Job =
        Job.from(go("POST", "/jobs/${enc(jobId)}/complete", JSONObject().put("price", price)).getJSONObject("job"))

    suspend fun releaseJob(jobId: String, reason: String) {
        go("POST", "/jobs/${enc(jobId)}/release", JSONObject().put("reason", reason))
    }

    suspend fun chooseRoute(jobId: String, route: RouteInfo): Job =
        Job.from(go("POST", "/jobs/${enc(jobId)}/route", JSONObject().put("route", route.toJson())).getJSONObject("job"))

    suspend fun reportIssue(type: String, text: String, jobId: String?) {
        go("POST", "/issues", JSONObject().put("type", type).put("text", text).put("jobId", jobId))
    }

    /** Routes from (fromLat, fromLng) to (toLat, toLng); note the target comes first. */
    suspend fun routes(toLat: Double, toLng: Double, fromLat: Double, fromLng: Double, alternatives: Boolean): List<RouteInfo> =
        go("GET", "/routes?fromLat=$fromLat&fromLng=$fromLng&toLat=$toLat&toLng=$toLng&alternatives=$alternatives")
            .optJSONArray("routes").mapObjects { RouteInfo.from(it) }

    /** null clears the navigation record at the centre. */
    suspend fun sendNav(nav: JSONObject?) { go("POST", "/nav", JSONObject().put("nav", nav ?: JSONObject.NULL)) }

    suspend fun messages(): List<ChatMessage> = go("GET", "/messages").optJSONArray("messages").mapObjects { ChatMessage.from(it) }

    suspend fun sendMessage(text: String, jobId: String?): ChatMessage =
        ChatMessage.from(go("POST", "/messages", JSONObject().put("text", text).put("jobId", jobId)).getJSONObject("message"))

    suspend fun markMessagesRead() { go("POST", "/messages/read") }

    suspend fun announcements(): List<Announcement> = Announcement.list(go("GET", "/announcements").optJSONArray("announcements"))

    suspend fun seenAnnouncement(id: String) { go("POST", "/announcements/${enc(id)}/seen") }

    /** Raw subscription state: active, accessUntil, plans, iban, accountName, history. */
    suspend fun subscription(): JSONObject = go("GET", "/subscription")

    suspend fun uploadReceipt(plan: String, mime: String, data: String, note: String) {
        go("POST", "/subscription/receipts", JSONObject().put("plan", plan).put("mime", mime).put("data", data).put("note", note))
    }

    suspend fun iceServers(): JSONArray = go("GET", "/ice").optJSONArray("iceServers") ?: JSONArray()

    /** null unregisters this device from push. */
    suspend fun setFcmToken(token: String?) { go("POST", "/fcm", JSONObject().put("token", token ?: "")) }
}
