package se.braveto.identityserver.haapi.android.driver.internal

import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.internal.DriverFollowUpTag.HAAPI_DRIVER_HTTP
import se.braveto.identityserver.haapi.android.driver.internal.HttpClient.Response

/**
 * Walks nested JSON values, collections and maps, and throws IllegalArgumentException on any leaf
 * that is not null, a JSON container or a primitive or String. Containers are returned as they
 * are; only the leaves are checked.
 */
@Suppress("TooGenericExceptionCaught")
internal fun Any?.wrapWithException(): Any? = when (this) {
    null -> null
    is JSONObject -> also { keys().forEach { get(it).wrapWithException() } }
    is JSONArray -> also { repeat(length()) { get(it).wrapWithException() } }
    is Collection<*> -> JSONArray(this.also { forEach { it.wrapWithException() } })
    is Array<*> -> JSONArray(this.also { forEach { it.wrapWithException() } })
    is Map<*, *> -> JSONObject(this.also { values.forEach { it.wrapWithException() } })
    is Int, is String, is Boolean, is Double, is Float, is Long, is Short, is Byte, is Char -> this
    else -> throw IllegalArgumentException("$this cannot be wrapped.")
}

/**
 * Any value that cannot be wrapped throws before the object is returned, so a partly built
 * JSONObject never escapes.
 */
internal fun Map<String, *>.jsonObject(): JSONObject = JSONObject().also {
    forEach { entry ->
        it.put(entry.key, entry.value.wrapWithException())
    }
}

/**
 * Returns the same map cast to string values only when every value is a String. An empty map
 * passes, and a single null or non-String value gives null.
 */
internal fun Map<String, *>.toMapStringValues(): Map<String, String>? =
    if (values.firstOrNull { value -> value !is String } == null) {
        @Suppress("UNCHECKED_CAST")
        (this as Map<String, String>)
    } else {
        null
    }

/**
 * Always decodes as UTF-8 and closes the stream after reading, whatever the response charset.
 */
private fun getStringFrom(inputStream: InputStream): String {
    return InputStreamReader(inputStream, StandardCharsets.UTF_8)
        .buffered()
        .use { it.readText() }
}

/**
 * Safely retrieves the Content-Type header from the HttpURLConnection.
 *
 * This function attempts to get the Content-Type value. If an exception occurs during retrieval,
 * it logs the warning and returns an empty string as a safe fallback.
 *
 * @return The Content-Type header value as a String, or an empty string if the header is missing or an error occurs.
 */
internal fun HttpURLConnection.safeContentType() = try {
    // A missing header becomes an empty string, so callers never receive null.
    contentType ?: ""
} catch (ignored: Exception) {
    HaapiLogger.warning(
        this::class.java,
        HAAPI_DRIVER_HTTP,
        ignored,
        "Failed to safely get the contentType.`"
    )
    ""
}

/**
 * Only 2xx codes count as success. For example, 200 and 299 pass, while 300 and 204-free redirects
 * do not.
 */
private fun HttpURLConnection.isSuccessful() = responseCode in HttpURLConnection.HTTP_OK until HttpURLConnection.HTTP_MULT_CHOICE

private val HttpURLConnection.extractFailure: Response
    get() = try {
        // Any exception here, including a null error stream, falls through to toResponseFailure
        // instead of propagating.
        val body = readErrorBody(this)
        if (body.isNotEmpty()) {
            val (error, errorDescription) = parseErrorAndDescription(body)
            val throwable = buildThrowableForError(
                error,
                errorDescription,
                responseCode,
                headerFields,
            )
            Response.Failure(
                responseCode,
                headerFields,
                safeContentType(),
                error,
                errorDescription,
                body,
                throwable
            )
        } else {
            // An empty error body still yields a Failure, with a fixed error code and no raw data.
            Response.Failure(
                responseCode,
                headerFields,
                safeContentType(),
                error = "unexpected_exception",
                errorDescription = "UNKNOWN ERROR DESCRIPTION",
                rawData = null,
                throwable = HttpClientUnrecoverableException.NoStreamDataException(
                    "Body stream is missing for $responseCode. Please check the response code and headers."
                )
            )
        }
    } catch (exception: Exception) {
        exception.toResponseFailure(this)
    }

private fun readErrorBody(conn: HttpURLConnection): String {
    return getStringFrom(conn.errorStream)
}

/**
 * The error is taken from "error", then "error_code", and otherwise the whole body. The
 * description is taken from "error_description", then "errors", and otherwise left empty. A body
 * that is not JSON is parsed as an empty object, so the error becomes the raw body.
 */
private fun parseErrorAndDescription(body: String): Pair<String, String> {
    val jsonBody = body.toJsonObject
    return when {
        jsonBody.has("error") -> jsonBody["error"].toString()
        jsonBody.has("error_code") -> jsonBody["error_code"].toString()
        else -> body
    } to when {
        jsonBody.has("error_description") -> jsonBody["error_description"].toString()
        jsonBody.has("errors") -> try {
            jsonBody.getJSONArray("errors").toString()
        } catch (ignoredException: Exception) {
            HaapiLogger.error(HttpClient::class.java, HAAPI_DRIVER_HTTP, "Failed to get the JSONArray for `errors`", ignoredException)
            ""
        }
        else -> ""
    }
}

private fun buildThrowableForError(
    error: String,
    errorDescription: String,
    responseCode: Int,
    headerFields: Map<String, List<String>>,
): Throwable {
    // "access_denied" maps to the same exception type as "unsupported_device".
    return when (error) {
        "unsupported_device" -> HaapiUnrecoverableException.UnsupportedDeviceException(error, errorDescription)
        "access_denied" -> HaapiUnrecoverableException.UnsupportedDeviceException(error, errorDescription)
         "use_dpop_nonce" -> HaapiRetryableException.UseDpopNonceException(
            headerFields.dpopNonce()!!,
            error,
            errorDescription
        )
        else -> {
            // A 401 whose first Www-Authenticate value carries error="use_dpop_nonce" is retryable
            // even when the body error differs. This check reads only the first header value.
            if (responseCode == 401 && headerFields["Www-Authenticate"]
                    ?.firstOrNull()?.contains("error=\"use_dpop_nonce\"") == true
            ) {
                HaapiRetryableException.UseDpopNonceException(
                    headerFields.dpopNonce()!!,
                    error,
                    errorDescription
                )
            } else {
                HaapiUnrecoverableException.GenericErrorException(error, errorDescription)
            }
        }
    }
}

private val String.toJsonObject get() = toOptJSONObject
    ?: JSONObject()

private val String.toOptJSONObject: JSONObject?
    get() = try {
        JSONObject(this)
    } catch (ignored: JSONException) {
        HaapiLogger.warning(
            this.javaClass,
            HAAPI_DRIVER_HTTP,
            ignored,
            "Failed to create a JSONObject for `%s`",
            this
        )
        null
    }

/**
 * Header lookup is an exact, case-sensitive map key, and only the first value is used.
 */
private fun Map<String, List<String>>.dpopNonce() = this["dpop-nonce"]?.firstOrNull()
