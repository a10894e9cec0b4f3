/*
 * Models one job built from a JSONObject, holding pickup and drop-off details, an optional route
 * and price, a status string and timestamps. Only id uses getString, which throws JSONException
 * when the key is absent. The optString fields become empty strings instead.
 */
package tr.com.ixbetia.sofor

import org.json.JSONObject

data class Job(
    val id: String,
    val customerName: String,
    val customerPhone: String,
    val address: String,
    val lat: Double?,
    val lng: Double?,
    val note: String,
    val dropAddress: String,
    val dropLat: Double?,
    val dropLng: Double?,
    val route: RouteInfo?,
    val price: Double?,
    val status: String,
    val createdAt: String,
    val acceptedAt: String?,
    val arrivedAt: String?,
    val pickedUpAt: String?,
    val completedAt: String?,
) {
    /**
     * True only for exactly ACCEPTED, ARRIVED or PICKED_UP, compared case-sensitively. Any other
     * status, including an empty one from missing JSON, counts as inactive.
     */
    val isActive get() = status == "ACCEPTED" || status == "ARRIVED" || status == "PICKED_UP"
    companion object {
        /**
         * route stays null unless the JSON holds a nested object under "route", which
         * RouteInfo.from then converts.
         */
        fun from(o: JSONObject) = Job(
            id = o.getString("id"),
            customerName = o.optString("customerName"),
            customerPhone = o.optString("customerPhone"),
            address = o.optString("address"),
            lat = o.optNullableDouble("lat"),
            lng = o.optNullableDouble("lng"),
            note = o.optString("note"),
            dropAddress = o.optString("dropAddress"),
            dropLat = o.optNullableDouble("dropLat"),
            dropLng = o.optNullableDouble("dropLng"),
            route = o.optJSONObject("route")?.let { RouteInfo.from(it) },
            price = o.optNullableDouble("price"),
            status = o.optString("status"),
            createdAt = o.optString("createdAt"),
            acceptedAt = o.optNullableString("acceptedAt"),
            arrivedAt = o.optNullableString("arrivedAt"),
            pickedUpAt = o.optNullableString("pickedUpAt"),
            completedAt = o.optNullableString("completedAt"),
        )
    }
}
