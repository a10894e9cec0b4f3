/*
 * Chat message between driver and admin, parsed from JSON. Only id is required, and readAt goes
 * through optNullableString while the other fields fall back to defaults.
 */
package tr.com.ixbetia.sofor

import org.json.JSONObject

/** Sürücü <-> admin sohbet mesajı. */
data class ChatMessage(
    val id: String,
    val fromAdmin: Boolean,
    val text: String,
    val createdAt: String,
    val readAt: String?,
) {
    companion object {
        fun from(o: JSONObject) = ChatMessage(
            id = o.getString("id"),
            fromAdmin = o.optBoolean("fromAdmin"),
            text = o.optString("text"),
            createdAt = o.optString("createdAt"),
            readAt = o.optNullableString("readAt"),
        )
    }
}
