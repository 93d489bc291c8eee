package se.braveto.identityserver.haapi.android.sdk

import java.net.URI

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.internal.HttpSuccess
import se.braveto.identityserver.haapi.android.sdk.internal.ProblemParser
import se.braveto.identityserver.haapi.android.sdk.internal.RepresentationParser
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField

internal const val CONTENT_TYPE = "Content-Type"

internal fun String.toHaapiStringURL(baseURL: URI): String {
    // Any value starting with "https" is kept as absolute; anything else, including "http" URLs,
    // is appended to the base URL string without adding a separator.
    return when (this.startsWith("https")) {
        true -> this
        false -> baseURL.toString() + this
    }
}

internal fun Result<Any?>.toHaapiResponse(): HaapiResponse {
    // Rethrows a failed result, and throws ClassCastException if the success value is not an
    // HttpSuccess.
    val httpSuccess = this.getOrThrow() as HttpSuccess
    val responseJSON = JSONObject(httpSuccess.response)
    return when (httpSuccess.contentType) {
        "application/vnd.auth+json" -> RepresentationParser.parse(responseJSON)
        "application/problem+json" -> ProblemParser.parse(responseJSON)
        else -> throw HaapiManagerUnsupportedContentTypeException(httpSuccess.contentType)
    }
}

fun Map<String, Any?>.toMapStringValues(): Map<String, String>? =
    when (this.values.firstOrNull { it !is String }) {
        null -> this as Map<String, String>
        else -> null
    }

fun <T> List<FormField>.curateWithParameters(parameters: Map<String, T>): Map<String, T> {
    val resultMap = linkedMapOf<String, T>()
    val copyParameters = parameters.toMutableMap()
    forEach { formField ->
        val name = formField.name
        // Only a missing or null parameter falls back to the field's own value; any non-null
        // supplied value wins, even an empty string.
        when (copyParameters[name]) {
            null -> {
                when (formField) {
                    is FormField.Checkbox -> {
                        // An unchecked checkbox contributes nothing, so its name is left out of
                        // the result entirely.
                        if (formField.checked && formField.value != null) {
                            @Suppress("UNCHECKED_CAST")
                            resultMap[name] = formField.value as T
                            copyParameters.remove(name)
                        }
                    }

                    else -> {
                        if (formField.value != null) {
                            @Suppress("UNCHECKED_CAST")
                            resultMap[name] = formField.value as T
                            copyParameters.remove(name)
                        }
                    }
                }
            }

            else -> {
                resultMap[name] = copyParameters[name]!!
                copyParameters.remove(name)
            }
        }
    }
    // Keys follow the form field order, and parameters naming no field are dropped.
    return resultMap
}
