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
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.driver.HaapiLogger

@Parcelize
internal class HttpClient(
    val provider: (URL) -> HttpURLConnection,
    var interceptor: Interceptor<Response>?,
    val dPoPNonceStack: DPoPNonceStack = DPoPNonceStack(),
    var requestInterceptor: Interceptor<Request>? = null,
) : Parcelable {

    /**
     * Reading this property consumes the nonce: pop clears the stored value, so a second read
     * returns null until a later response pushes a new one.
     */
    val dPoPNonce
        get() = dPoPNonceStack.pop()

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
     * Suspending variant that runs the blocking call on the given context, by default the IO
     * dispatcher, so it never blocks the calling thread.
     */
    suspend operator fun get(
        url: URL,
        headers: Map<String, String>,
        authenticationMethod: AuthenticationMethod? = null,
        onCoroutineContext: CoroutineContext = Dispatchers.IO,
    ): Response = withContext(onCoroutineContext) {
        get(url, headers, authenticationMethod)
    }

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
        // The caller's header map is copied, so the override header never leaks into it.
        val modifiedHeaders = headers.toMutableMap().also {
            it["X-HTTP-Method-Override"] = "PATCH"
        }

        // The plain post overload carries no suspend and never switches context, so this call
        // resolves to the suspending post, which moves to the given context.
        return post(url, modifiedHeaders, parameters, authenticationMethod, onCoroutineContext)
    }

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
                doOutput = false
            }
        }
    }

    /**
     * Shared path for all methods. The configure step must set the method and the doInput and
     * doOutput flags before doRequest writes headers or a body.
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
            // The interceptor sees both success and failure responses. An exception it throws is
            // caught below and turned into a Failure, which is then passed to the interceptor
            // again.
            interceptor?.intercept(response)
            return response
        } catch (exception: Exception) {
            // Once a connection exists, failures are converted using it, so the response status
            // and headers can still be captured. Otherwise a Failure is built from the exception
            // alone, with code 0 and empty fields.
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
            interceptor?.intercept(failure)
            return failure
        } finally {
            // Each request uses its own connection from the provider, and it is always
            // disconnected here, after the response body has been read.
            httpURLConnection?.disconnect()
        }
    }

    /**
     * Discards any stored nonce without returning it.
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
            val requestHeaders = headers.toMutableMap()
            val requestParameters = parameters.toMutableMap()
            // The authentication method may add headers or parameters, so it works on copies. The
            // caller's maps stay unchanged, and the copies are what get sent.
            authenticationMethod?.applyCredentialsTo(
                httpURLConnection,
                requestHeaders,
                requestParameters,
            )

            requestHeaders.forEach {
                httpURLConnection.setRequestProperty(it.key, it.value)
            }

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
                // The body is JSON only when the caller's Content-Type is exactly
                // "application/json". Any other value, including a charset suffix or a type added
                // by the authentication method, falls through to form encoding.
                val data = if (headers["Content-Type"] == "application/json") {
                    val jsonBody = requestParameters.toMap().jsonObject()
                    jsonBody.toString().toByteArray()
                } else {
                    requestParameters
                        .toMapStringValues()
                        ?.let {
                            val builder = Uri.Builder()
                            it.forEach { element ->
                                builder.appendQueryParameter(element.key, element.value)
                            }
                            // Uri.Builder renders the parameters as a query string such as
                            // "?a=1&b=2". Removing "?" leaves a form body "a=1&b=2". This removes
                            // every "?", but appendQueryParameter percent-encodes a literal "?"
                            // inside keys or values, so those are not affected.
                            builder.build().toString().replace("?", "").toByteArray()
                        }
                        ?: throw HttpClientUnrecoverableException.UnsupportedContentTypeException(
                            "${headers["Content-Type"]} supports only Map<String, String>",
                        )
                }
                httpURLConnection.outputStream.write(data)
            }

            // Called after the body is written but before the response is read, so it sees the
            // final request, including credentials from the authentication method.
            requestInterceptor?.intercept(
                Request(
                    method = httpURLConnection.requestMethod,
                    url = httpURLConnection.url,
                    contentType = httpURLConnection.safeContentType(),
                    headers = requestHeaders.toMap(),
                    parameters = requestParameters.toMap(),
                ),
            )

            // Reading header fields is what sends the request and waits for the response;
            // everything below works on the server's reply.
            val headerFields = httpURLConnection.headerFields
            val responseLogData: MutableMap<String, Any?> = mutableMapOf(
                "url" to httpURLConnection.url,
                "responseCode" to httpURLConnection.responseCode,
                "responseHeaders" to headerFields.toMap(),
                "Content-Type" to httpURLConnection.safeContentType(),
            )
            val response = if (httpURLConnection.isSuccessful) {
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
                val failure = httpURLConnection.getExtractFailure()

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
            return exception.toResponseFailure(httpURLConnection)
        } finally {
            // Runs on success, on server error and on exception, so any DPoP nonce the server sent
            // is kept for the next request. A blank nonce is ignored and leaves the stored nonce
            // unchanged rather than clearing it.
            httpURLConnection.headerFields.dpopNonce()?.let {
                if (it.isNotBlank()) {
                    dPoPNonceStack.push(it)
                }
            }
        }
    }

    data class Request(
        val method: String,
        val url: URL,
        val contentType: String,
        val headers: Map<String, String>,
        val parameters: Map<String, Any>,
    )

    sealed class Response {
        abstract val responseCode: Int
        abstract val headerFields: Map<String, List<String>>
        abstract val contentType: String

        /**
         * Taken from this response's own headers. It is independent of the nonce held in the
         * client's stack.
         */
        val dPoPNonce: String?
            get() = headerFields.dpopNonce()

        open class Success(
            override val responseCode: Int,
            override val headerFields: Map<String, List<String>>,
            override val contentType: String,
            val response: String,
        ) : Response() {
            // Parsed on first access and cached; the value is null when the body is not a JSON
            // object.
            val responseAsJsonObject: JSONObject? by lazy { response.getToOptJSONObject() }
        }

        open class Failure(
            override val responseCode: Int,
            override val headerFields: Map<String, List<String>>,
            override val contentType: String,
            val error: String,
            val errorDescription: String,
            val rawJsonString: String?,
            val throwable: Throwable,
        ) : Response() {
            /**
             * Null when there is no raw body or the body is not a JSON object.
             */
            val bodyAsJsonObject: JSONObject? by lazy { rawJsonString?.getToOptJSONObject() }
        }
    }

    // Holds the latest DPoP nonce received from the server
    @Parcelize
    class DPoPNonceStack(
        private val dPoPNonce: AtomicReference<String> = AtomicReference(),
    ) : Parcelable {

        /**
         * Restores the stored nonce from a parcel; a null string restores an empty holder.
         */
        constructor(parcel: Parcel) : this(AtomicReference<String>(parcel.readString()))

        /**
         * Atomic get-and-clear, so two concurrent readers can never both receive the same nonce.
         */
        fun pop(): String? = dPoPNonce.getAndSet(null)

        fun push(value: String) {
            // Replaces rather than stacks: only the most recent nonce is held, despite the class
            // name.
            dPoPNonce.set(value)
        }

        fun peek(): String? = dPoPNonce.get()
    }

    companion object {
        const val ERROR_KEY = "error"
        const val ERROR_CODE_KEY = "error_code"
        const val ERROR_DESCRIPTION_KEY = "error_description"
        const val ERROR_ERRORS = "errors"
    }
}
