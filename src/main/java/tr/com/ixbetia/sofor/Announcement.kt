/*
 * Announcement parsed from JSON. Only id is required, and from throws JSONException when it is
 * missing.
 */
package tr.com.ixbetia.sofor

import org.json.JSONArray
import org.json.JSONObject

/** Anons. */
data class Announcement(
    val id: String,
    val title: String,
    val body: String,
    val important: Boolean,
    val createdAt: String?,
) {
    companion object {
        /**
         * A missing or null createdAt is stored as null.
         */
        fun from(o: JSONObject) = Announcement(
            id = o.getString("id"),
            title = o.optString("title"),
            body = o.optString("body"),
            important = o.optBoolean("important"),
            createdAt = if (o.isNull("createdAt")) null else o.optString("createdAt"),
        )

        /**
         * A null array gives an empty list, and each element must be an object.
         */
        fun list(a: JSONArray?): List<Announcement> =
            if (a == null) emptyList() else (0 until a.length()).map { from(a.getJSONObject(it)) }
    }
}
