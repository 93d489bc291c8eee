package se.braveto.identityserver.haapi.android.sdk

import android.net.Uri
import java.io.Closeable
import java.net.URI
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import org.json.JSONException
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.HaapiTokenManager
import se.braveto.identityserver.haapi.android.sdk.internal.HaapiHttpClient
import se.braveto.identityserver.haapi.android.sdk.internal.HttpClient
import se.braveto.identityserver.haapi.android.sdk.internal.ModelException
import se.braveto.identityserver.haapi.android.sdk.internal.ProblemParser
import se.braveto.identityserver.haapi.android.sdk.internal.RepresentationParser
import se.braveto.identityserver.haapi.android.sdk.internal.SdkFollowUpTag
import se.braveto.identityserver.haapi.android.sdk.internal.adjustTimeout
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.RedirectionStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.sdk.internal.HttpSuccess
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField

/**
 * Primary class that wraps all HAAPI operations.
 *
 * The HaapiManager class performs all HAAPI communications.
 *
 * @param haapiConfiguration HAAPI configuration needed to connect to the Authorization Server
 * @param clientAuthenticationMethodConfiguration Optional client authentication method
 *      configuration in case a method different from [ClientAuthenticationMethodConfiguration.None] is required.
 *
 * @property haapiConfiguration Currently set HAAPI configuration.
 */
class HaapiManager @JvmOverloads constructor(val haapiConfiguration: HaapiConfigurable,
                    clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration = ClientAuthenticationMethodConfiguration.None) : Closeable {

    private var haapiTokenManager: HaapiTokenManager
    private var haapiHttpClient: HaapiHttpClient

    init {
        haapiTokenManager = HaapiTokenManager.Builder(haapiConfiguration.tokenEndpointUri, haapiConfiguration.clientId)
            .setKeyStoreAlias(haapiConfiguration.keyStoreAlias)
            .setConnectionProvider { url: URL  ->
                val urlConnection = haapiConfiguration.httpUrlConnectionProvider(url)
                // The timeout is adjusted after the provider returns, so it replaces any timeout
                // the provider set on that connection.
                urlConnection.adjustTimeout()
                urlConnection
            }
            .setMinTokenTtl(haapiConfiguration.minTokenTtl)
            .setClientAuthenticationMethodConfiguration(clientAuthenticationMethodConfiguration)
            .setUseAttestation(haapiConfiguration.useAttestation)
            .setTokenBoundConfiguration(haapiConfiguration.tokenBoundConfiguration)
            .apply { haapiConfiguration.context?.let { setApplicationContext(it) } }
            .build()

        // Both the token manager and the HTTP client build connections from the same configured
        // provider and apply the same timeout adjustment, so both kinds of traffic share one
        // connection setup.
        haapiHttpClient = HaapiHttpClient(
            haapiTokenManager,
            HttpClient({ url ->
                val urlConnection = haapiConfiguration.httpUrlConnectionProvider(url)
                urlConnection.adjustTimeout()
                urlConnection
            }, null, null)
        )
    }

    /**
     * Starts a new authentication transaction towards the configured Authorization Server.
     * @param coroutineContext Coroutine context to be used to run the current suspend function.
     *      By default, it is set to [Dispatchers.IO]
     * @return First [HaapiResponse] object that could be any of [Representation] or [Problem] implementation.
     */
    @Throws(
        HaapiManagerUnsupportedContentTypeException::class,
        HaapiManagerUnsupportedHttpMethodException::class,
        Exception::class
    )
    /**
     * Every call to start drops the state of any earlier transaction, so a flow in progress cannot
     * be continued after start is called again.
     */
    suspend fun start(coroutineContext: CoroutineContext = Dispatchers.IO): HaapiResponse {

            HaapiLogger.debug(javaClass, SdkFollowUpTag.HAAPI_SDK_FLOW, "start()")

            // Reset the underlying HAAPI client before starting a new transaction.
            haapiHttpClient.reset()

            // 1. Build authorization parameters
            val uri = Uri.parse(haapiConfiguration.authorizationEndpointUri.toString()).buildUpon().let { builder ->

                haapiConfiguration.authorizationParametersProvider?.let { parametersProvider ->

                    // Invoke the optional client authorization parameters if provided
                    val authorizationParameters = parametersProvider.invoke()

                    // Add authorization parameters provided by the client
                    authorizationParameters.appendTo(builder)

                }

                // Always add HAAPI parameters
                builder.appendQueryParameter("client_id", haapiConfiguration.clientId)
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("redirect_uri", haapiConfiguration.appRedirect)

                // Client parameters are appended before client_id, response_type and redirect_uri,
                // so if the provider adds one of those names the query holds that name twice.
                builder.build()
            }

            // 2. Get headers from HaapiConfiguration to pass to the AS
            val headers = getConfigurationHeaders()

            // 3. Send the request
            val haapiCall = haapiHttpClient.get(URI(uri.toString()), headers, coroutineContext, false)
            // The request is sent with false as its last argument on every call in this class.
            val response = haapiCall.toHaapiResponse()

            // A first response that is a RedirectionStep is followed at once when auto-redirect is
            // on.
            return processResponse(response, coroutineContext)
        }

    /**
     * Posts a Form to the Authorization Server.
     * @param form Form model received from the Authorization Server.
     * @param parameters Parameters in form of key-value map to post to the Authorization Server. These parameters will
     *      be merged with the fields already present in [form]. If a parameter is sent that matches an existing field
     *      defined in [form], [parameters] value will be used by replacing existing [form]'s field value.
     * @param onCoroutineContext Coroutine context to be used to run the current suspend function.
     *      By default, it is set to [Dispatchers.IO]
     * @return [HaapiResponse] object representing the Authorization Server response.
     */
    @Throws(
        HaapiManagerUnsupportedContentTypeException::class,
        HaapiManagerUnsupportedHttpMethodException::class,
        IllegalArgumentException::class,
        Exception::class
    )
    suspend fun submitForm(form: FormActionModel, parameters: Map<String, Any?>, onCoroutineContext: CoroutineContext = Dispatchers.IO): HaapiResponse {

            HaapiLogger.debug(
                javaClass,
                SdkFollowUpTag.HAAPI_SDK_FLOW,
                "submitForm with $form with parameters keys: ${parameters.keys}"
            )

            // 1. Collect the target's URL from the action model
            val targetUrl: String = form.href.toHaapiStringURL(haapiConfiguration.baseUri)

            // 2. Get headers from HaapiConfiguration to pass to the AS, without mutating the provided map
            val headers = getConfigurationHeaders().toMutableMap().apply {
                // Content-Type comes from the form and overrides any Content-Type given by the
                // headers provider, because it is put after the copy is made.
                put("Content-Type", form.type)
            }

            // 3. Get method to be used
            val method = form.method.uppercase()

            // 4. Send the request
            val response = when (method) {
                "GET" -> {
                    val parametersMap = parameters.toMapStringValues()
                        ?: throw HaapiManagerUnsupportedHttpMethodException(
                            "${form.method} method only accepts Map<String, String> as parameters"
                        )

                    val builder = Uri.parse(targetUrl).buildUpon()

                    val curatedParameters = form.fields.curateWithParameters(parametersMap)
                    for (entry in curatedParameters) {
                        val key = entry.key
                        val value = entry.value
                        builder.appendQueryParameter(key, value)
                    }

                    // android.net.Uri is converted to java.net.URI through its string form,
                    // because the HTTP client accepts only java.net.URI.
                    val getUri = URI(builder.build().toString())
                    val call = haapiHttpClient.get(getUri, headers, onCoroutineContext, false)
                    call.toHaapiResponse()
                }
                "POST" -> {
                    // POST, PUT and PATCH pass the merged parameters as they are, so non-string
                    // values are allowed here, unlike the GET and DELETE branches.
                    val curatedParameters = form.fields.curateWithParameters(parameters)
                    val postUri = URI(targetUrl)
                    val call = haapiHttpClient.post(
                        postUri,
                        curatedParameters,
                        headers,
                        onCoroutineContext,
                        false
                    )
                    call.toHaapiResponse()
                }
                "PUT" -> {
                    val curatedParameters = form.fields.curateWithParameters(parameters)
                    val putUri = URI(targetUrl)
                    val call = haapiHttpClient.put(
                        putUri,
                        curatedParameters,
                        headers,
                        onCoroutineContext,
                        false
                    )
                    call.toHaapiResponse()
                }
                "PATCH" -> {
                    val curatedParameters = form.fields.curateWithParameters(parameters)
                    val patchUri = URI(targetUrl)
                    val call = haapiHttpClient.patch(
                        patchUri,
                        curatedParameters,
                        headers,
                        onCoroutineContext,
                        false
                    )
                    call.toHaapiResponse()
                }
                "DELETE" -> {
                    // GET and DELETE carry parameters in the query string, so every value must
                    // already be a String; any non-string value makes toMapStringValues return
                    // null and the call fails before any request is sent.
                    val parametersMap = parameters.toMapStringValues()
                        ?: throw HaapiManagerUnsupportedHttpMethodException(
                            "${form.method} method only accepts Map<String, String> as parameters"
                        )

                    val builder = Uri.parse(targetUrl).buildUpon()

                    // Fields without a value take the given parameter; the others fall back to their own value
                    form.fields.forEach { field ->
                        if (field.value == null) {
                            // A field with no value and no matching parameter appends the name
                            // with a null value, which Uri.Builder encodes in its own way; the
                            // parameter always wins over a preset field value.
                            builder.appendQueryParameter(field.name, parametersMap[field.name])
                        } else {
                            builder.appendQueryParameter(
                                field.name,
                                parametersMap[field.name] ?: field.value
                            )
                        }
                    }

                    val parametersUri = URI(builder.build().toString())
                    // DELETE sends its values only in the query string, and unlike GET it uses the
                    // form's fields alone, so a parameter whose name matches no field is dropped.
                    val call = haapiHttpClient.delete(parametersUri, headers, onCoroutineContext, false)
                    call.toHaapiResponse()
                }
                else -> throw HaapiManagerUnsupportedHttpMethodException(form.method)
            }

            return processResponse(response, onCoroutineContext)
        }

    /**
     * Follows a redirection step automatically when auto-redirect is configured.
     */
    private suspend fun processResponse(haapiResponse: HaapiResponse, onCoroutineContext: CoroutineContext): HaapiResponse {
        // Without auto-redirect the RedirectionStep is handed back to the caller, who must submit
        // its redirect action.
        if (haapiConfiguration.isAutoRedirect && haapiResponse is RedirectionStep) {
            HaapiLogger.debug(javaClass, SdkFollowUpTag.HAAPI_SDK_FLOW, "Redirect last haapi response.")
            // Auto-redirect calls submitForm again with empty parameters, which in turn calls
            // processResponse, so a chain of redirection steps is followed until a non-redirect
            // response arrives. A server that keeps answering with redirects makes this recurse
            // without a limit.
            return submitForm(haapiResponse.redirectAction.model, mapOf(), onCoroutineContext)
        }
        return haapiResponse
    }

    /**
     * Navigates through the given [link] on the Authorization Server.
     * @param link Navigation link obtained from a response previously received from the Authorization Server.
     * @param onCoroutineContext Coroutine context to be used to run the current suspend function.
     *      By default, it is set to [Dispatchers.IO]
     * @return [HaapiResponse] object representing the Authorization Server response.
     */
    @Throws(
        HaapiManagerUnsupportedContentTypeException::class,
        HaapiManagerUnsupportedHttpMethodException::class,
        Exception::class
    )
    suspend fun followLink(link: Link, onCoroutineContext: CoroutineContext = Dispatchers.IO): HaapiResponse {

            HaapiLogger.debug(javaClass, SdkFollowUpTag.HAAPI_SDK_FLOW, "followLink with $link.")

            // 1. Build the target URI
            val uri = URI(link.href.toHaapiStringURL(haapiConfiguration.baseUri))

            // 2. Get headers from HaapiConfiguration to pass to the AS
            val headers = getConfigurationHeaders()

            // 3. Send the request
            val call = haapiHttpClient.get(uri, headers, onCoroutineContext, false)
            val response = call.toHaapiResponse()

            return processResponse(response, onCoroutineContext)
        }

    /**
     * {@inheritDoc Closeable.close()}.
     */
    override fun close() {

            HaapiLogger.debug(javaClass, SdkFollowUpTag.HAAPI_SDK_FLOW, "close")

            haapiHttpClient.reset()
            // The HTTP client is reset before the token manager is closed, since that client was
            // built on top of this token manager.
            haapiTokenManager.close()
        }

    /**
     * Gets the HTTP headers captured from the HAAPI Configuration.
     * Since the HAAPI Configuration object can return a "null" in case the HTTP headers provider is not set, this
     * method will return an empty map instead of "null".
     */
    private fun getConfigurationHeaders() : Map<String, String> =

        haapiConfiguration.httpHeadersProvider?.invoke() ?: mapOf()


    companion object {
        /**
         * Returns true if attestation is supported, otherwise false.
         */
        fun canSupportAttestation() : Boolean = HaapiTokenManager.canSupportAttestation()

        /**
         * Parses the input [JSONObject] into a [HaapiResponse] object that could be any of the [Representation]
         * or [Problem] implementation. A representation is tried first; when that fails, the JSON is parsed
         * as a problem.
         *
         * @param json JSONObject representing a decoded HAAPI response.
         * @return Any [HaapiResponse] implementation.
         */
        @Throws(JSONException::class)
        fun haapiResponseOf(json: JSONObject): HaapiResponse =
            try {
                // Parse a representation type
                RepresentationParser.parse(json)
            } catch (e: ModelException) {
                // Parsing representation type failed, so try a problem
                ProblemParser.parse(json)
            }

    }

}

internal const val CONTENT_TYPE = "Content-Type"

internal fun String.toHaapiStringURL(baseURL: URI): String {
    // Any value starting with "http" (so "https" too) is kept as absolute; anything else is
    // appended to the base URL string without adding a separator.
    return when (this.startsWith("http")) {
        true -> this
        false -> baseURL.toString() + this
    }
}

internal fun Result<Any?>.toHaapiResponse(): HaapiResponse {
    // Rethrows a failed result, and throws ClassCastException if the success value is not an
    // HttpSuccess.
    val httpSuccess = this.getOrThrow() as HttpSuccess
    val responseJSON = JSONObject(httpSuccess.response)
    // Parameters such as "; charset=utf-8" may follow the media type.
    return when (httpSuccess.contentType.substringBefore(';').trim()) {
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

fun <T : Any> List<FormField>.curateWithParameters(parameters: Map<String, T?>): Map<String, T> {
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
    // Keys follow the form field order, then parameters naming no field are appended.
    copyParameters.forEach { (key, value) -> if (value != null) resultMap[key] = value }
    return resultMap
}
