/*
 * Adds DPoP authorization, the Accept header and any stored Session-Id to requests whose URI
 * passes originPredicate. Requests that fail it are forwarded untouched. After each response it
 * stores any new session id and DPoP nonce, and the next proof uses them. A 401 asking for a DPoP
 * nonce is retried once with the nonce just received. Failures of any kind leave intercept as
 * IOException.
 */
package se.braveto.identityserver.haapi.android.driver.okhttp

import java.io.IOException
import java.net.URI
import okhttp3.Interceptor
import okhttp3.Response
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.HaapiTokenManager
import se.braveto.identityserver.haapi.android.driver.internal.DriverFollowUpTag
import se.braveto.identityserver.haapi.android.driver.internal.HttpClientUnrecoverableException

/**
 * An interceptor that will add the required HAAPI headers to an OkHttp network request to comply with the HAAPI protocol.
 */
class OkHttpHaapiInterceptor internal constructor(
    private val haapiTokenManager: HaapiTokenManager, private val originPredicate: (URI) -> Boolean
) : Interceptor
{
    // Session id and nonce are written from responses and read when building requests, possibly on
    // different threads, so both are volatile.
    @Volatile
    private var sessionId: String? = null
    // Takes one nonce from the shared stack at construction, and later server nonces replace it.
    @Volatile
    private var dpopNonce: String? = haapiTokenManager.config.dPoPNonceStack.pop()

    // Errors other than IOException are turned into IOException so they reach OkHttp callers in
    // the form they expect. An UnexpectedException that wraps an IOException rethrows the original
    // instead of wrapping it again.
    override fun intercept(chain: Interceptor.Chain): Response
    {
        try
        {
            return interceptCore(chain)
        }
        catch (e: IOException)
        {
            throw e
        }
        catch (e: Exception)
        {
            if (e is HttpClientUnrecoverableException.UnexpectedException && e.cause is IOException)
            {
                throw e.cause as IOException
            }

            throw IOException(e)
        }
    }

    // Fetches new tokens for each call, with the current nonce, so the proof matches this method
    // and URI. header() replaces any value the request already had. processResponse runs before
    // the return, so a retry sees the updated nonce.
    private fun sendRequestWithHaapiHeaders(chain: Interceptor.Chain): Response
    {
        val httpMethod = chain.request().method
        val requestUri = chain.request().url.toUri()

        val accessInfo = haapiTokenManager.getDpopTokensFor(
            httpMethod,
            requestUri,
            dpopNonce
        )

        val requestWithHaapiHeaders = chain.request().newBuilder().apply {
            header("Authorization", "DPoP ${accessInfo.accessTokenString}")
            header("DPoP", accessInfo.proofTokenString)
            header("Accept", "application/vnd.auth+json")

            val currentSessionId = this@OkHttpHaapiInterceptor.sessionId
            if (currentSessionId != null)
            {
                HaapiLogger.debug(javaClass, DriverFollowUpTag.HAAPI_DRIVER_HTTP, "Adding session ID: %s to request", currentSessionId)
                header("Session-Id", currentSessionId)
            }
        }.build()

        HaapiLogger.debug(this.javaClass, DriverFollowUpTag.HAAPI_DRIVER_HTTP,
            "HAAPI headers added, forwarding %s request to %s", httpMethod, requestUri)

        val response = chain.proceed(requestWithHaapiHeaders)
        processResponse(response)
        return response
    }

    // The first response is closed before the retry so its connection is released. There is at
    // most one retry: if the second attempt also asks for a nonce, that response is returned as it
    // is.
    private fun interceptCore(chain: Interceptor.Chain): Response
    {
        val requestUri = chain.request().url.toUri()
        if (!originPredicate(requestUri))
        {
            HaapiLogger.debug(OkHttpHaapiInterceptor::class.java, DriverFollowUpTag.HAAPI_DRIVER_HTTP,
                "Skipping adding HAAPI headers because the request is not to an allowed origin")
            return chain.proceed(chain.request())
        }
        else
        {
            val response = sendRequestWithHaapiHeaders(chain)

            return if (response.shouldRetry())
            {
                response.close()
                sendRequestWithHaapiHeaders(chain)
            }
            else
            {
                response
            }
        }
    }

    private fun processResponse(response: Response)
    {
        // Without a Set-Session-Id header, the previously stored session id stays in use.
        val newSessionId = response.header("Set-Session-Id")
        if (newSessionId != null)
        {
            HaapiLogger.debug(OkHttpHaapiInterceptor::class.java, DriverFollowUpTag.HAAPI_DRIVER_HTTP, "Storing session ID '%s'", newSessionId)
            this.sessionId = newSessionId
        }

        // The next proof, a nonce retry included, carries the newest server nonce.
        val dpopNonceHeader = response.header("dpop-nonce")
        if (dpopNonceHeader != null)
        {
            dpopNonce = dpopNonceHeader
        }
    }

    // Until the server sends a new Set-Session-Id, later requests carry no Session-Id header.
    fun clearSessionIdentifier()
    {
        sessionId = null
    }
}
