/*
 * Maps the intent's data URI query parameters by name; an intent with no URI gives an empty map.
 */
package se.braveto.identityserver.haapi.android.sdk.util

import android.content.Intent

fun Intent.extractParameters(): Map<String, String> {
    val data = this.data ?: return emptyMap()

    // Parameters without a value are skipped
    val result = mutableMapOf<String, String>()
    data.queryParameterNames.forEach { name ->
        val value = data.getQueryParameter(name)
        if (value != null) {
            result[name] = value
        }
    }
    return result
}
