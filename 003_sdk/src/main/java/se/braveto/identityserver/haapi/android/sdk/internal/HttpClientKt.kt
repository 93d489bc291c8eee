/*
 * Converts Kotlin values into org.json structures so request parameters can be sent as JSON, and
 * gives connections a non-null content type. The function wrapWithException walks a value
 * recursively and throws IllegalArgumentException on any unsupported type, even a nested one. The
 * function jsonObject runs it on every map value and copies the results into a new JSONObject.
 */
@file:JvmName("HttpClientKt")

package se.braveto.identityserver.haapi.android.sdk.internal

import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns an empty string when the response has no Content-Type header, so callers never receive
 * null.
 */
internal fun HttpURLConnection.safeContentType(): String {
    return if (contentType != null) {
        contentType
    } else {
        ""
    }
}

/**
 * The nested calls only check the element types, because their results are discarded. The
 * JSONArray and JSONObject constructors do the actual conversion. For example, listOf(1, Any())
 * throws before any array is built.
 */
fun Any?.wrapWithException(): Any? {
    return when (this) {
        null -> null
        is JSONObject, is JSONArray -> apply {
            when (this) {
                is JSONObject -> {
                    keys().forEach { key -> get(key).wrapWithException() }
                }
                is JSONArray -> {
                    for (i in 0 until length()) {
                        get(i).wrapWithException()
                    }
                }
            }
        }
        is Collection<*> -> {
            forEach { it.wrapWithException() }
            JSONArray(this)
        }
        is Array<*> -> {
            forEach { it.wrapWithException() }
            JSONArray(this)
        }
        is Map<*, *> -> {
            values.forEach { it.wrapWithException() }
            JSONObject(this)
        }
        is Boolean, is Byte, is Char, is Double, is Float, is Int, is Long,
        is Short, is String -> this
        else -> throw IllegalArgumentException("$this cannot be wrapped.")
    }
}

/**
 * For example, mapOf("a" to listOf(1, 2), "b" to null) yields {"a":[1,2]}, because JSONObject.put
 * with a null value removes the key.
 */
fun Map<String, Any?>.jsonObject() = mapValues { it.value.wrapWithException() }.let {
    JSONObject().apply {
        it.forEach { (key, value) ->
            put(key, value)
        }
    }
}
