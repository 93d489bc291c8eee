package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.Message
import se.braveto.identityserver.haapi.android.sdk.util.base64UrlDecode
import se.braveto.identityserver.haapi.android.sdk.util.base64UrlEncode

/**
 * Runs [block] and rethrows any failure as a [ModelException] naming [what], so callers can tell a
 * response of another shape from other errors.
 */
internal inline fun <T> parsing(what: String, block: () -> T): T =
    try {
        block()
    } catch (e: Exception) {
        // Only Exception is caught, so Errors pass through unchanged; the cause is kept for the
        // stack trace.
        throw ModelException("Invalid $what: ${e.message}", e)
    }

/**
 * Null when the key is absent or holds JSON null.
 */
internal fun JSONObject.stringOpt(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * Accepts a plain string (no key) or the object form {"key", "literal"} that [Message] writes.
 */
internal fun JSONObject.message(key: String): Message = when (val value = get(key)) {
    is JSONObject -> Message(value.stringOpt("key"), value.getString("literal"))
    else -> Message(null, value.toString())
}

/**
 * An absent key and JSON null both give null; any other value goes through message.
 */
internal fun JSONObject.messageOpt(key: String): Message? = if (isNull(key)) null else message(key)

/**
 * Parses each object of the array under [key]; an absent array gives an empty list.
 */
internal fun <T> JSONObject.list(key: String, parse: (JSONObject) -> T): List<T> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).map { parse(array.getJSONObject(it)) }
}

internal fun JSONObject.listStrings(key: String): List<String> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).map { array.getString(it) }
}

internal fun String.decodeBase64Url(): ByteArray = base64UrlDecode(this)

internal fun ByteArray.encodeBase64Url(): String = base64UrlEncode(this)
