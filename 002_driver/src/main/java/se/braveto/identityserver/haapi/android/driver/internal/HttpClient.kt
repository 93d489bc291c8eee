/*
 * Sends HTTP requests over connections made by a supplied factory and turns every outcome into a
 * Response value, either Success or Failure, instead of letting exceptions escape. Each public
 * verb sets the method and the input/output flags, then goes through request, which calls
 * doRequest to apply credentials, set headers, encode the body, read the reply and log it. Every
 * reply, successful or not, can leave a DPoP nonce in the shared DPoPNonceStack, and later callers
 * read it from there. Error bodies are parsed into error, description and a typed throwable by the
 * top-level helpers at the end.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.internal.DriverFollowUpTag.HAAPI_DRIVER_HTTP
import se.braveto.identityserver.haapi.android.driver.internal.HttpClient.Response

/**
 * Holds the connection factory, an optional interceptor that sees each Response (Failures
 * included), an optional interceptor that sees each outgoing Request, and the single-slot nonce
 * store that survives parcelling.
 */
@Parcelize
class HttpClient(
    val provider: (URL) -> HttpURLConnection,
    var interceptor: Interceptor<Response>?,
    val dPoPNonceStack: DPoPNonceStack = DPoPNonceStack(),
    var requestInterceptor: Interceptor<Request>? = null,
) : Parcelable {

    /**
     * Reading this property empties the nonce store, so a second read returns null until another
     * response brings a new nonce.
     */
    val dPoPNonce
        get() = dPoPNonceStack.pop()

    /**
     * Blocking variant that runs on the calling thread; the suspending overload below moves it
     * onto a coroutine context.
     */
    internal operator fun get(
        url: URL,
        headers: Map<String, String>,
        authenticationMethod: AuthenticationMethod? = null,
    ): Response = request(
        url,
        headers,
        emptyMap(),
        authenticationMethod,
    ) {
        it.apply {
            requestMethod = "GET"
            doInput = true
            doOutput = false
        }
    }

    /**
     * Runs the blocking get on onCoroutineContext (Dispatchers.IO by default), so callers on the
     * main thread do not block.
     */
    suspend operator fun get(
        url: URL,
        headers: Map<String, String>,
        authenticationMethod: AuthenticationMethod? = null,
        onCoroutineContext: CoroutineContext = Dispatchers.IO,
    ): Response = withContext(onCoroutineContext) {
        get(url, headers, authenticationMethod)
    }

    /**
     * Blocking POST; the body is written only when parameters is non-empty once credentials are
     * added (see doRequest).
     */
    internal fun post(
        url: URL,
        headers: Map<String, String>,
        parameters: Map<String, Any>,
        authenticationMethod: AuthenticationMethod? = null,
    ): Response = request(
        url,
        headers,
        parameters,
        authenticationMethod,
    ) {
        it.apply {
            requestMethod = "POST"
            doInput = true
            doOutput = true
        }
    }

    suspend fun post(
        url: URL,
        headers: Map<String, String>,
        parameters: Map<String, Any>,
        authenticationMethod: AuthenticationMethod? = null,
        onCoroutineContext: CoroutineContext = Dispatchers.IO,
    ): Response = withContext(onCoroutineContext) {
        post(
            url,
            headers,
            parameters,
            authenticationMethod,
        )
    }

    /**
     * DELETE always passes an empty parameter map, so no body is written unless the authentication
     * method adds parameters.
     */
    suspend fun delete(
        url: URL,
        headers: Map<String, String>,
        authenticationMethod: AuthenticationMethod? = null,
        onCoroutineContext: CoroutineContext = Dispatchers.IO,
    ): Response = withContext(onCoroutineContext) {
        request(
            url,
            headers,
            emptyMap(),
            authenticationMethod,
        ) {
            it.apply {
                requestMethod = "DELETE"
                doInput = true
                doOutput = false
            }
        }
    }

    // Sent as a POST carrying a method-override header
    suspend fun patch(
        url: URL,
        headers: Map<String, String>,
        parameters: Map<String, Any>,
        authenticationMethod: AuthenticationMethod? = null,
        onCoroutineContext: CoroutineContext = Dispatchers.IO,
    ): Response {
        // A copy is made so the caller's map is not changed; any X-HTTP-Method-Override value the
        // caller already set is overwritten.
        val modifiedHeaders = headers.toMutableMap().also {
            it["X-HTTP-Method-Override"] = "PATCH"
        }

        return post(url, modifiedHeaders, parameters, authenticationMethod, onCoroutineContext)
    }

    /**
     * Same shape as post, but the request method is set to PUT directly rather than through an
     * override header.
     */
    suspend fun put(
        url: URL,
        headers: Map<String, String>,
        parameters: Map<String, Any>,
        authenticationMethod: AuthenticationMethod? = null,
        onCoroutineContext: CoroutineContext = Dispatchers.IO,
    ): Response = withContext(onCoroutineContext) {
        request(
            url,
            headers,
            parameters,
            authenticationMethod,
        ) {
            it.apply {
                requestMethod = "PUT"
                doInput = true
                doOutput = true
            }
        }
    }

    /**
     * Any exception from the factory, the configure lambda or the interceptor lands in the catch,
     * so callers always get a Response; doRequest already turns its own exceptions into Failures.
     */
    private fun request(
        url: URL,
        headers: Map<String, String>,
        parameters: Map<String, Any>,
        authenticationMethod: AuthenticationMethod?,
        configureHttpURLConnection: (httpURLConnection: HttpURLConnection) -> Unit,
    ): Response {
        var response: Response? = null
        var httpURLConnection: HttpURLConnection? = null
        try {
            httpURLConnection = provider(url)
            configureHttpURLConnection(httpURLConnection)
            response = doRequest(
                httpURLConnection,
                headers,
                parameters,
                authenticationMethod,
            )
            interceptor?.intercept(response)
            return response
        } catch (exception: Exception) {
            // When the factory itself threw, no connection exists and response is still null, so
            // the Failure carries code 0, no headers, an empty content type and the exception's
            // cause and message.
            val failure = if (httpURLConnection != null) {
                exception.toResponseFailure(httpURLConnection)
            } else {
                Response.Failure(
                    response?.responseCode ?: 0,
                    response?.headerFields ?: emptyMap(),
                    response?.contentType ?: "",
                    exception.cause?.toString() ?: "",
                    exception.message ?: "",
                    null,
                    exception,
                )
            }
            // The interceptor sees the failure before it is returned, just as it sees successes.
            interceptor?.intercept(failure)
            return failure
        } finally {
            // Runs on every path, so the connection is released even when a Failure is returned.
            httpURLConnection?.disconnect()
        }
    }

    /**
     * Empties the nonce store in the same way reading dPoPNonce does, discarding the value.
     */
    fun clearDpopNonce() {
        dPoPNonceStack.pop()
    }

    private fun doRequest(
        httpURLConnection: HttpURLConnection,
        headers: Map<String, String>,
        parameters: Map<String, Any>,
        authenticationMethod: AuthenticationMethod?,
    ): Response {
        try {
            // Copies let the authentication method add headers and parameters without changing the
            // caller's maps.
            val requestHeaders = headers.toMutableMap()
            val requestParameters = parameters.toMutableMap()
            authenticationMethod?.applyCredentialsTo(
                httpURLConnection,
                requestHeaders,
                requestParameters,
            )

            requestHeaders.forEach {
                httpURLConnection.setRequestProperty(it.key, it.value)
            }

            // The log shows the caller's parameters, not requestParameters, so values added by the
            // authentication method do not appear here.
            HaapiLogger.debug(
                javaClass,
                DriverFollowUpTag.HAAPI_DRIVER_HTTP,
                "Performing request for: %s",
                mapOf(
                    "httpMethod" to httpURLConnection.requestMethod,
                    "url" to httpURLConnection.url,
                    "headers" to requestHeaders.toMap(),
                    "parameters" to parameters.toMap(),
                ),
            )

            if (requestParameters.isNotEmpty()) {
                // The JSON choice checks only the caller's headers for an exact "application/json"
                // value; any other or missing Content-Type sends a form-encoded body.
                val data = if (headers["Content-Type"] == "application/json") {
                    val jsonBody = requestParameters.toMap().jsonObject()
                    jsonBody.toString().toByteArray()
                } else {
                    // Form encoding needs every value to be a String; one non-String value makes
                    // toMapStringValues return null, and the throw below is caught further down
                    // and becomes a Failure.
                    requestParameters
                        .toMapStringValues()
                        ?.let {
                            val builder = Uri.Builder()
                            it.forEach { element ->
                                builder.appendQueryParameter(element.key, element.value)
                            }
                            // Uri.Builder renders the pairs as a query string, for example
                            // {"a":"1","b":"2"} gives "?a=1&b=2", and the leading "?" is stripped
                            // to leave "a=1&b=2".
                            builder.build().toString().replace("?", "").toByteArray()
                        }
                        ?: throw HttpClientUnrecoverableException.UnsupportedContentTypeException(
                            "${headers["Content-Type"]} supports only Map<String, String>",
                        )
                }
                httpURLConnection.outputStream.write(data)
            }

            // Called after the body is written but before the response is read, with the headers
            // and parameters that include credentials.
            requestInterceptor?.intercept(
                Request(
                    method = httpURLConnection.requestMethod,
                    url = httpURLConnection.url,
                    contentType = httpURLConnection.safeContentType(),
                    headers = requestHeaders.toMap(),
                    parameters = requestParameters.toMap(),
                ),
            )

            // Reading headerFields and responseCode makes the connection complete the exchange, so
            // this is where the response is first read.
            val headerFields = httpURLConnection.headerFields
            val responseLogData: MutableMap<String, Any?> = mutableMapOf(
                "url" to httpURLConnection.url,
                "responseCode" to httpURLConnection.responseCode,
                "responseHeaders" to headerFields.toMap(),
                "Content-Type" to httpURLConnection.safeContentType(),
            )
            // Only codes 200 through 299 are treated as success; anything else is handed to
            // extractFailure.
            val response = if (httpURLConnection.isSuccessful()) {
                val responseBody = httpURLConnection.inputStream.getStringFrom().also {
                    responseLogData["body"] = it
                }
                HaapiLogger.debug(javaClass, DriverFollowUpTag.HAAPI_DRIVER_HTTP, "Server response: %s", responseLogData)

                Response.Success(
                    responseCode = httpURLConnection.responseCode,
                    headerFields = httpURLConnection.headerFields,
                    contentType = httpURLConnection.safeContentType(),
                    response = responseBody,
                )
            } else {
                val failure = httpURLConnection.extractFailure

                // The safe casts handle extractFailure being typed as Response; each field is
                // logged only when it is a Failure.
                responseLogData["error"] = (failure as? Response.Failure)?.error
                responseLogData["errorDescription"] = (failure as? Response.Failure)?.errorDescription
                responseLogData["rawJsonString"] = (failure as? Response.Failure)?.rawJsonString
                (failure as? Response.Failure)?.throwable?.let {
                    responseLogData["throwable"] = it
                }

                HaapiLogger.error(javaClass, DriverFollowUpTag.HAAPI_DRIVER_HTTP, "Server response error: %s", responseLogData)

                failure
            }

            return response
        } catch (exception: Exception) {
            // Any exception while writing or reading (I/O, encoding, JSON wrapping) is turned into
            // a Failure here rather than sent to request's catch.
            return exception.toResponseFailure(httpURLConnection)
        } finally {
            // Runs after success, failure and exceptions alike; a non-blank nonce replaces the
            // stored one, while a blank or missing header leaves the previous value in place.
            httpURLConnection.headerFields.dpopNonce()?.let {
                if (it.isNotBlank()) {
                    dPoPNonceStack.push(it)
                }
            }
        }
    }

    /**
     * Snapshot passed to requestInterceptor, holding the final method, URL, content type and the
     * credential-augmented headers and parameters.
     */
    data class Request(
        val method: String,
        val url: URL,
        val contentType: String,
        val headers: Map<String, String>,
        val parameters: Map<String, Any>,
    )

    /**
     * Shared shape of every outcome; dPoPNonce below reads the header directly and, unlike
     * HttpClient.dPoPNonce, does not touch the nonce store.
     */
    sealed class Response {
        abstract val responseCode: Int
        abstract val headerFields: Map<String, List<String>>
        abstract val contentType: String

        val dPoPNonce: String?
            get() = headerFields.dpopNonce()

        /**
         * responseAsJsonObject is parsed on first access only and is null when the body is not a
         * JSON object.
         */
        open class Success(
            override val responseCode: Int,
            override val headerFields: Map<String, List<String>>,
            override val contentType: String,
            val response: String,
        ) : Response() {
            val responseAsJsonObject: JSONObject? by lazy { response.toOptJSONObject }
        }

        /**
         * rawJsonString is the raw error body, or null when there was none; bodyAsJsonObject
         * parses it lazily and yields null when it is absent or not JSON.
         */
        open class Failure(
            override val responseCode: Int,
            override val headerFields: Map<String, List<String>>,
            override val contentType: String,
            val error: String,
            val errorDescription: String,
            val rawJsonString: String?,
            val throwable: Throwable,
        ) : Response() {
            val bodyAsJsonObject: JSONObject? by lazy { rawJsonString?.toOptJSONObject }
        }
    }

    // Holds the latest DPoP nonce received from the server
    @Parcelize
    class DPoPNonceStack(
        private val dPoPNonce: AtomicReference<String> = AtomicReference(),
    ) : Parcelable {

        /**
         * Restores the stored value from a single string read from the parcel; a null string gives
         * an empty store.
         */
        constructor(parcel: Parcel) : this(AtomicReference<String>(parcel.readString()))

        /**
         * Atomically returns the current value and clears it, so concurrent readers cannot both
         * receive the same nonce.
         */
        fun pop(): String? = dPoPNonce.getAndSet(null)

        /**
         * Replaces any earlier value; only the most recent nonce is kept.
         */
        fun push(value: String) {
            dPoPNonce.set(value)
        }

        /**
         * Reads without clearing, unlike pop.
         */
        fun peek(): String? = dPoPNonce.get()
    }

    /**
     * These are the same key strings parseErrorAndDescription matches as literals.
     */
    companion object {
        const val ERROR_KEY = "error"
        const val ERROR_CODE_KEY = "error_code"
        const val ERROR_DESCRIPTION_KEY = "error_description"
        const val ERROR_ERRORS = "errors"
    }
}

/**
 * Walks a value tree to check that every leaf is a supported primitive, throwing
 * IllegalArgumentException at the first unsupported one. JSONObject and JSONArray are returned as
 * they are, Collections and Arrays are wrapped in a JSONArray, and Maps are wrapped in a
 * JSONObject after their children are checked.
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
 * Builds the JSON request body; an unsupported value anywhere in the tree throws, and doRequest
 * turns that into a Failure.
 */
internal fun Map<String, *>.jsonObject(): JSONObject = JSONObject().also {
    forEach { entry ->
        it.put(entry.key, entry.value.wrapWithException())
    }
}

/**
 * Returns the same map cast to String values when no value is a non-String; an empty map passes,
 * while {"a":"1","b":2} returns null.
 */
internal fun Map<String, *>.toMapStringValues(): Map<String, String>? =
    if (values.firstOrNull { value -> value !is String } == null) {
        @Suppress("UNCHECKED_CAST")
        (this as Map<String, String>)
    } else {
        null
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
 * HTTP_OK until HTTP_MULT_CHOICE is 200..299, so 204 counts as success and 304 does not.
 */
private fun HttpURLConnection.isSuccessful() = responseCode in HttpURLConnection.HTTP_OK until HttpURLConnection.HTTP_MULT_CHOICE

/**
 * A non-empty error body gives a Failure with a parsed error and a typed throwable; an empty body
 * gives a fixed "unexpected_exception" Failure; any exception on the way, including a missing
 * nonce header for use_dpop_nonce, becomes toResponseFailure instead.
 */
private val HttpURLConnection.extractFailure: Response
    get() = try {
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
            Response.Failure(
                responseCode,
                headerFields,
                safeContentType(),
                error = "unexpected_exception",
                errorDescription = "UNKNOWN ERROR DESCRIPTION",
                rawJsonString = null,
                throwable = HttpClientUnrecoverableException.NoStreamDataException(
                    "Body stream is missing for $responseCode. Please check the response code and headers."
                )
            )
        }
    } catch (exception: Exception) {
        exception.toResponseFailure(this)
    }

/**
 * Reads the body from errorStream, which is where HttpURLConnection places the body of a non-2xx
 * response.
 */
private fun readErrorBody(conn: HttpURLConnection): String {
    return conn.errorStream.getStringFrom()
}

/**
 * The error comes from "error", then "error_code", and otherwise is the whole body; the
 * description comes from "error_description", then the "errors" array as text, and otherwise is
 * empty. For example, {"error_code":"x","errors":[1]} gives ("x","[1]"), and a non-JSON body "Bad
 * gateway" gives ("Bad gateway","").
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

/**
 * Maps the error string to the throwable stored in the Failure. A use_dpop_nonce error, or a 401
 * whose Www-Authenticate header names use_dpop_nonce, gives a retryable exception carrying the
 * DPoP-Nonce header value; any other error gives GenericErrorException.
 */
private fun buildThrowableForError(
    error: String,
    errorDescription: String,
    responseCode: Int,
    headerFields: Map<String, List<String>>,
): Throwable {
    return when (error) {
        "unsupported_device" -> HaapiUnrecoverableException.UnsupportedDeviceException(error, errorDescription)
        "access_denied" -> HaapiUnrecoverableException.UnsupportedDeviceException(error, errorDescription)
         "use_dpop_nonce" -> HaapiRetryableException.UseDpopNonceException(
            headerFields.dpopNonce()!!,
            error,
            errorDescription
        )
        else -> {
            // Covers servers that report the nonce requirement only in the challenge header, with
            // a different body error.
            if (responseCode == 401 && headerFields.header("Www-Authenticate")
                    ?.contains("error=\"use_dpop_nonce\"") == true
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

/**
 * Never null; unparsable text becomes an empty JSONObject, so the has() checks in
 * parseErrorAndDescription are all false.
 */
private val String.toJsonObject get() = toOptJSONObject
    ?: JSONObject()

/**
 * Returns null and logs a warning when the text is not a JSON object, so callers can tell "not
 * JSON" apart from an empty object.
 */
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
