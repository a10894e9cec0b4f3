/*
 * org.json helpers: nullable reads that treat a missing key and JSON null alike, and a mapper over
 * arrays of objects.
 */
package tr.com.ixbetia.sofor

import org.json.JSONArray
import org.json.JSONObject

/** Null when the key is missing, JSON null or not a number. */
fun JSONObject.optNullableDouble(name: String): Double? =
    if (isNull(name)) null else optDouble(name).takeIf { !it.isNaN() }

/** Null when the key is missing or JSON null. */
fun JSONObject.optNullableString(name: String): String? = if (isNull(name)) null else optString(name)

/** A null array gives an empty list; each element must be an object. */
internal fun <T> JSONArray?.mapObjects(f: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { f(getJSONObject(it)) }
