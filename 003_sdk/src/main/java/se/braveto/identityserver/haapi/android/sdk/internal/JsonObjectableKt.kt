/*
 * Serializes lists of JsonObjectable models as JSON array text by joining each element's string,
 * and parses that text back into a JSONArray.
 */
@file:JvmName("JsonObjectableKt")

package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONArray

fun List<JsonObjectable>.toJsonString(): String {
    val strBuilder = StringBuilder()

    strBuilder.append("[")
    forEach { jsonObjectable ->
        strBuilder.append(jsonObjectable.toJsonString())
            .append(",")
    }

    strBuilder.append("]")
    // For two items the builder holds "[a,b,]"; the comma sits at lastIndex - 1, just before "]".
    // An empty list stays "[]".
    if (isNotEmpty()) {
        // Drop the trailing comma before the closing bracket
        strBuilder.deleteCharAt(strBuilder.lastIndex - 1)
    }

    return strBuilder.toString()
}

fun List<JsonObjectable>.toJsonArray(): JSONArray {
    return JSONArray(toJsonString())
}
