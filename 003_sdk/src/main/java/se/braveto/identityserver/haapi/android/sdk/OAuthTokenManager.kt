/*
 * Obtains, refreshes and revokes OAuth tokens by posting form-encoded requests to the configured
 * token and revocation endpoints. The public methods build grant or revocation parameters and pass
 * them to requestToken or revokeToken. Both of those go through postOAuthRequestToUri, which adds
 * client_id and headers and posts with one HttpClient. That client is created at construction and
 * carries the client authentication method. Token replies are parsed only when the content type is
 * JSON, while revocation replies are judged by status code.
 */
package se.braveto.identityserver.haapi.android.sdk

import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.internal.HttpClient
import se.braveto.identityserver.haapi.android.sdk.internal.HttpSuccess
import se.braveto.identityserver.haapi.android.sdk.internal.adjustTimeout
import se.braveto.identityserver.haapi.android.sdk.internal.SdkFollowUpTag
import se.braveto.identityserver.haapi.android.sdk.internal.TokensParser
import se.braveto.identityserver.haapi.android.sdk.models.oauth.TokenResponse

class OAuthTokenManager @JvmOverloads constructor(
    val oauthTokenConfiguration: OAuthTokenConfigurable,
    val clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration =
        ClientAuthenticationMethodConfiguration.None
) {
    /**
     * Built once and shared by every request; each connection comes from the configured provider
     * and has adjustTimeout applied before the client uses it.
     */
    private val httpClient = oauthTokenConfiguration.run {
        HttpClient(
            {
                val conn = oauthTokenConfiguration.httpUrlConnectionProvider(it)
                conn.adjustTimeout()
                conn
            },
            toAuthenticationMethod(clientAuthenticationMethodConfiguration),
            null
        )
    }

    @Throws(HaapiManagerUnsupportedContentTypeException::class, Exception::class)
    suspend fun fetchAccessToken(authorizationCode: String,
                                 additionalParameters: Map<String, String>? = null,
                                 onCoroutineContext: CoroutineContext = Dispatchers.IO): TokenResponse {
        HaapiLogger.debug(javaClass, SdkFollowUpTag.HAAPI_SDK_OAUTH, "fetchAccessToken")
        // Map addition lets later entries win, so additionalParameters can replace grant_type,
        // code or redirect_uri; a null map adds nothing.
        val requestParameters = mapOf(
            "grant_type" to "authorization_code",
            "code" to authorizationCode,
            "redirect_uri" to oauthTokenConfiguration.appRedirect
        ) + additionalParameters.orEmpty()
        return requestToken(requestParameters, onCoroutineContext)
    }

    @Throws(HaapiManagerUnsupportedContentTypeException::class, Exception::class)
    suspend fun refreshAccessToken(refreshToken: String,
                                   additionalParameters: Map<String, String>? = null,
                                   onCoroutineContext: CoroutineContext = Dispatchers.IO): TokenResponse {
        HaapiLogger.debug(javaClass, SdkFollowUpTag.HAAPI_SDK_OAUTH, "refreshAccessToken")
        // Same merge as in fetchAccessToken; redirect_uri is sent here as well, and extras
        // override any of these keys.
        val requestParameters = mapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
            "redirect_uri" to oauthTokenConfiguration.appRedirect
        ) + additionalParameters.orEmpty()
        return requestToken(requestParameters, onCoroutineContext)
    }

    @Throws(OAuthException::class, IllegalStateException::class, Exception::class)
    suspend fun revokeAccessToken(accessToken: String,
                                  onCoroutineContext: CoroutineContext = Dispatchers.IO) {
        HaapiLogger.debug(javaClass, SdkFollowUpTag.HAAPI_SDK_OAUTH, "revokeAccessToken")
        revokeToken(accessToken, OAuthTokenType.AccessToken, onCoroutineContext)
    }

    @Throws(OAuthException::class, IllegalStateException::class, Exception::class)
    suspend fun revokeRefreshToken(refreshToken: String,
                                   onCoroutineContext: CoroutineContext = Dispatchers.IO) {
        HaapiLogger.debug(javaClass, SdkFollowUpTag.HAAPI_SDK_OAUTH, "revokeRefreshToken")
        revokeToken(refreshToken, OAuthTokenType.RefreshToken, onCoroutineContext)
    }

    private suspend fun postOAuthRequestToUri(uri: URI,
                                              extraRequestParameters: Map<String, String>,
                                              onCoroutineContext: CoroutineContext): HttpSuccess {
        // client_id goes in first and the extras are put after it, so an extra client_id entry
        // replaces the configured one.
        val requestParameters = mutableMapOf("client_id" to oauthTokenConfiguration.clientId)

        requestParameters.putAll(extraRequestParameters)

        val requestHeaders = mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "accept" to "application/json")

        // getOrThrow unwraps the result, so the caller either gets an HttpSuccess or the failure
        // is thrown.
        return httpClient.post(
            uri,
            requestHeaders,
            requestParameters,
            onCoroutineContext
        ).getOrThrow()
    }

    @Throws(OAuthException::class, IllegalStateException::class, Exception::class)
    private suspend fun revokeToken(token: String, oAuthTokenType: OAuthTokenType,
                                    onCoroutineContext: CoroutineContext = Dispatchers.IO) {
        // Without a configured revocation endpoint this fails before any network call.
        val revokeEndpoint = oauthTokenConfiguration.revocationEndpointUri ?: throw IllegalStateException(
            "Cannot revoke the token because 'revokeEndpointURI' is not configured."
        )
        // The hint comes from the token type, for example access_token for
        // OAuthTokenType.AccessToken.
        val extraRequestParameters = mapOf("token" to token, "token_type_hint" to oAuthTokenType.hint)
        val response = postOAuthRequestToUri(revokeEndpoint, extraRequestParameters, onCoroutineContext)

        // Only exactly 200 counts as success; a 204, for instance, reaches the final branch and
        // throws IllegalStateException.
        if (response.responseCode == 200) {
            HaapiLogger.debug(javaClass, SdkFollowUpTag.HAAPI_SDK_OAUTH, "The token was revoked successfully.")
        } else if (response.responseCode in 400..499) {
            // A 4xx body must be JSON with an error field; error_description and error_uri are
            // optional and read as empty strings when missing.
            val jsonError = JSONObject(response.response)
            // If the body is not valid JSON or lacks error, org.json throws JSONException here
            // rather than OAuthException.
            throw OAuthException(
                jsonError.get("error").toString(),
                jsonError.optString("error_description"),
                jsonError.optString("error_uri")
            )
        } else {
            // Covers every status outside 200 and 400..499, such as 302 or 503, with the raw body
            // in the message.
            throw IllegalStateException("Failed to revoke the token because ${response.response}")
        }
    }

    @Throws(HaapiManagerUnsupportedContentTypeException::class, Exception::class)
    private suspend fun requestToken(parameters: Map<String, String>,
                                     onCoroutineContext: CoroutineContext): TokenResponse {
        val response = postOAuthRequestToUri(oauthTokenConfiguration.tokenEndpointUri, parameters, onCoroutineContext)
        // The status code is not checked here, and the body is parsed as JSON before the content
        // type is looked at.
        val jsonResponse = JSONObject(response.response)
        // Parameters such as "; charset=utf-8" may follow the media type.
        return if (response.contentType.substringBefore(';').trim() == "application/json") {
            HaapiLogger.debug(javaClass, SdkFollowUpTag.HAAPI_SDK_OAUTH, "Received a requested token.")
            TokensParser.parse(jsonResponse)
        } else {
            // For example, a content type of text/html ends up here, carrying the full header
            // value.
            throw HaapiManagerUnsupportedContentTypeException(response.contentType)
        }
    }
}
