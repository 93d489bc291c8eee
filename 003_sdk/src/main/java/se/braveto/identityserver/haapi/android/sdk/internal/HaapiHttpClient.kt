/*
 * Sends HAAPI requests through the given HttpClient, attaching a DPoP access token and proof from
 * HaapiTokenManager. State shared by all verbs is the session id taken from "Set-Session-Id" and
 * the DPoP nonce taken from the token manager and from "dpop-nonce" response headers. Each verb
 * method fetches tokens with the current nonce, builds headers, sends, and updates state from the
 * response. When the server answers 401 asking for a DPoP nonce, the verb repeats itself once with
 * isRetrying set, and reset() clears both values.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import java.net.HttpURLConnection
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import se.braveto.identityserver.haapi.android.driver.DpopAccessAndProofTokens
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.HaapiTokenManager

/**
 * True only for a 401 whose first www-authenticate value contains error="use_dpop_nonce"; a
 * missing header gives false.
 */
private fun HttpSuccess.shouldRetry(): Boolean {
    return responseCode == HttpURLConnection.HTTP_UNAUTHORIZED &&
            headerFields["www-authenticate"]?.firstOrNull()?.contains("error=\"use_dpop_nonce\"") ?: false
}

private fun HttpSuccess.getRefreshedDPoPNonce(): String? {
    return headerFields["dpop-nonce"]?.firstOrNull()
}

internal class HaapiHttpClient(
    private val haapiTokenManager: HaapiTokenManager, private val httpClient: HttpClient
) {
    private var sessionId: String? = null
    private var dpopNonce: String? = null

    private fun appendHaapiHeaders(
        headers: Map<String, String>,
        token: DpopAccessAndProofTokens
    ): MutableMap<String, String> {
        // Copied to a local so it can be smart-cast to non-null below, which a mutable property
        // does not allow.
        val currentSessionId = sessionId
        // Works on a copy of the caller's headers; any caller entry named Authorization, DPoP or
        // Accept is overwritten, and Session-Id is added only once an id is known.
        return headers.toMutableMap().apply {
            this["Authorization"] = "DPoP ${token.accessTokenString}"
            this["DPoP"] = token.proofTokenString
            this["Accept"] = "application/vnd.auth+json"
            if (currentSessionId != null) {
                this["Session-Id"] = currentSessionId
            }
        }
    }

    private fun tryStoreSessionId(httpSuccess: HttpSuccess) {
        val newSessionId =
            httpSuccess.headerFields["Set-Session-Id"]?.firstOrNull()
        // A response without the header leaves the stored id untouched, so the session carries
        // across responses that don't repeat it.
        if (newSessionId != null && newSessionId != sessionId) {
            sessionId = newSessionId
        }
    }

    private fun refreshDPoPNonceIfPossible(httpSuccess: HttpSuccess) {
        val newDPoPNonce = httpSuccess.getRefreshedDPoPNonce()
        // A response only ever replaces the nonce and never clears it.
        if (newDPoPNonce != null) {
            dpopNonce = newDPoPNonce
        }
    }

    private fun processHttpClientResult(httpClientResult: Result<HttpSuccess>) {
        // Failed results leave session id and nonce unchanged and are not logged.
        httpClientResult.getOrNull()?.let {
            tryStoreSessionId(it)
            refreshDPoPNonceIfPossible(it)
            HaapiLogger.debug(
                this::class.java, SdkFollowUpTag.HAAPI_SDK_HTTP, "Response = ${it.response}"
            )
        }
    }

    private suspend fun getDPoPTokensFor(
        method: String, uri: URI, onCoroutineContext: CoroutineContext
    ) = withContext(onCoroutineContext) {
        haapiTokenManager.getDpopTokensFor(method, uri, dpopNonce)
    }

    suspend fun get(
        uri: URI,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext,
        isRetrying: Boolean
    ): Result<HttpSuccess> {
        val token = getDPoPTokensFor("GET", uri, onCoroutineContext)
        // The nonce reported with the tokens replaces the stored one before sending.
        dpopNonce = token.dpopNonce
        val result =
            httpClient.get(uri, appendHaapiHeaders(headers, token), onCoroutineContext)
        processHttpClientResult(result)
        if (!isRetrying) {
            val httpSuccess = result.getOrNull()
            // Example: a first call with no nonce gets a 401 with use_dpop_nonce and a dpop-nonce
            // of n1. processHttpClientResult stores n1, so the recursive call asks the token
            // manager for tokens with n1. A second rejection is returned as is, giving at most two
            // requests.
            if (httpSuccess != null && httpSuccess.shouldRetry()) {
                return get(uri, headers, onCoroutineContext, true)
            }
        }
        return result
    }

    suspend fun delete(
        uri: URI,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext,
        isRetrying: Boolean
    ): Result<HttpSuccess> {
        val token = getDPoPTokensFor("DELETE", uri, onCoroutineContext)
        dpopNonce = token.dpopNonce
        val result =
            httpClient.delete(uri, appendHaapiHeaders(headers, token), onCoroutineContext)
        processHttpClientResult(result)
        if (!isRetrying) {
            val httpSuccess = result.getOrNull()
            if (httpSuccess != null && httpSuccess.shouldRetry()) {
                return delete(uri, headers, onCoroutineContext, true)
            }
        }
        return result
    }

    suspend fun post(
        uri: URI,
        parameters: Map<String, Any>,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext,
        isRetrying: Boolean
    ): Result<HttpSuccess> {
        val token = getDPoPTokensFor("POST", uri, onCoroutineContext)
        dpopNonce = token.dpopNonce
        val result = httpClient.post(
            uri, appendHaapiHeaders(headers, token), parameters, onCoroutineContext
        )
        processHttpClientResult(result)
        if (!isRetrying) {
            val httpSuccess = result.getOrNull()
            if (httpSuccess != null && httpSuccess.shouldRetry()) {
                return post(uri, parameters, headers, onCoroutineContext, true)
            }
        }
        return result
    }

    suspend fun patch(
        uri: URI,
        parameters: Map<String, Any>,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext,
        isRetrying: Boolean
    ): Result<HttpSuccess> {
        // Sent as POST with a method override header, so the proof is made for POST
        val token = getDPoPTokensFor("POST", uri, onCoroutineContext)
        dpopNonce = token.dpopNonce
        // The override goes on after the HAAPI headers; a retry passes the original headers, so it
        // is added again on the second attempt.
        val finalizedHeaders = appendHaapiHeaders(headers, token).apply {
            this["X-HTTP-Method-Override"] = "PATCH"
        }
        val result = httpClient.patch(
            uri, finalizedHeaders, parameters, onCoroutineContext
        )
        processHttpClientResult(result)
        if (!isRetrying) {
            val httpSuccess = result.getOrNull()
            if (httpSuccess != null && httpSuccess.shouldRetry()) {
                return patch(uri, parameters, headers, onCoroutineContext, true)
            }
        }
        return result
    }


    suspend fun put(
        uri: URI,
        parameters: Map<String, Any>,
        headers: Map<String, String>,
        onCoroutineContext: CoroutineContext,
        isRetrying: Boolean
    ): Result<HttpSuccess> {
        val token = getDPoPTokensFor("PUT", uri, onCoroutineContext)
        dpopNonce = token.dpopNonce
        val result = httpClient.put(
            uri, appendHaapiHeaders(headers, token), parameters, onCoroutineContext
        )
        processHttpClientResult(result)
        if (!isRetrying) {
            val httpSuccess = result.getOrNull()
            if (httpSuccess != null && httpSuccess.shouldRetry()) {
                return put(uri, parameters, headers, onCoroutineContext, true)
            }
        }
        return result
    }



    /**
     * After this the next request sends no Session-Id and asks for tokens with a null nonce.
     */
    fun reset() {
        sessionId = null
        dpopNonce = null
    }
}
