package nl.alterex.tunr.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Null when the receiver isn't an object or the value under the key isn't an object.
 */
fun JsonElement?.obj(key: String): JsonObject? = (this as? JsonObject)?.get(key) as? JsonObject
fun JsonElement?.arr(key: String): JsonArray? = (this as? JsonObject)?.get(key) as? JsonArray

// Blank values and the literal text "null" count as missing.
fun JsonElement?.str(key: String): String? {
    // Returns null when the receiver is not an object, the key is absent, or the value is an
    // object or array.
    val raw = (this as? JsonObject)?.get(key) as? JsonPrimitive ?: return null
    return raw.contentOrNull?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
}
