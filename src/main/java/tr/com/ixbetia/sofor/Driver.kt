/*
 * Driver profile with live online and busy flags, parsed from JSON. from throws if id is missing;
 * the other fields default to empty strings or false.
 */
package tr.com.ixbetia.sofor

import org.json.JSONObject

/** Sürücü profili (+ canlı durum). */
data class Driver(
    val id: String,
    val name: String,
    val phone: String,
    val plate: String,
    val online: Boolean,
    val busy: Boolean,
) {
    companion object {
        fun from(o: JSONObject) = Driver(
            id = o.getString("id"),
            name = o.optString("name"),
            phone = o.optString("phone"),
            plate = o.optString("plate"),
            online = o.optBoolean("online"),
            busy = o.optBoolean("busy"),
        )
    }
}
