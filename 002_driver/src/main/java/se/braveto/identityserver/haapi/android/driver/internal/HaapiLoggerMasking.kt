/*
 * Builds log-safe strings by swapping content for asterisk masks sized to the original length.
 * masked(value) dispatches on runtime type. Maps mask each value, while lists and nested maps
 * shrink to counts. Byte arrays are first parsed as a JSON object through toMap so each field can
 * be masked, and otherwise the whole text is masked.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import org.json.JSONArray
import org.json.JSONObject

private const val MASK_010 = "**********"
private const val MASK_020 = "********************"
private const val MASK_030 = "******************************"
private const val MASK_040 = "****************************************"
private const val MASK_050 = "**************************************************"
private const val MASK_060 = "************************************************************"

internal fun masked(value: Any?): String = when (value) {
    null -> "null"
    is String -> value.masked()
    is Map<*, *> -> value.masked()
    is List<*> -> value.masked()
    is ByteArray -> value.masked()
    else -> value.toString().masked()
}

/**
 * Keeps the first four characters and pads them with a mask one band longer than the length. For
 * example, a 12-character string gives its first four characters plus 20 asterisks. Strings under
 * 10 characters show nothing.
 */
internal fun String.masked(): String {
    val prefix: String? = if (isEmpty()) {
        null
    } else {
        if (length < 4) null else substring(startIndex = 0, endIndex = 4).intern()
    }

    return when (length) {
        in 0..9 -> MASK_010
        in 10..19 -> "${prefix}$MASK_020"
        in 20..29 -> "${prefix}$MASK_030"
        in 30..39 -> "${prefix}$MASK_040"
        in 40..50 -> "${prefix}$MASK_050"
        else -> "${prefix}$MASK_060"
    }
}

/**
 * Keys stay visible. A null value becomes the text null and masks to 10 asterisks.
 */
internal fun Map<*, *>.masked(): String = mapValues { (_, value) ->
    when (value) {
        is String -> value.masked()
        is List<*> -> value.masked()
        is Map<*, *> -> "Contains ${value.size} entries"
        else -> "$value".masked()
    }
}.toString()

internal fun List<*>.masked(): String = "Contains $size items"

internal fun ByteArray.masked(): String {
    // Bytes are decoded with the platform default charset. If parsing fails, for instance on a
    // JSON array or plain text, the whole string is masked.
    val byteString = String(this)
    return try {
        val jsonValue = JSONObject(byteString).toMap()
        jsonValue.masked()
    } catch (e: Exception) {
        byteString.masked()
    }
}

/**
 * Uses the same parse as ByteArray.masked but without masking, and returns the raw text when it is
 * not a JSON object.
 */
internal fun ByteArray.toJSONString(): String {
    val byteString = String(this)
    return try {
        JSONObject(byteString).toMap().toString()
    } catch (e: Exception) {
        byteString
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()

    keys().asSequence().forEach { key ->
        val currentValue = get(key)
        val item = when (currentValue) {
            is JSONArray -> {
                // Elements are keyed by index and fed back through toMap, so objects nested in the
                // array are converted too. The resulting values form the list.
                val childMap = mutableMapOf<String, Any?>()

                (0 until currentValue.length()).forEach {
                    childMap["$it"] = currentValue[it]
                }

                JSONObject(childMap)
                    .toMap()
                    .values.toList()
            }
            is JSONObject -> currentValue.toMap()
            JSONObject.NULL -> null
            else -> currentValue
        }

        result[key] = item
    }

    return result
}
