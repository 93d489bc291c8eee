package se.braveto.identityserver.haapi.android.sdk

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * Provide all that is needed for OAuth token configuration.
 */
interface OAuthTokenConfigurable {

    /**
     *
     * Client identifier, used for OAuth flow.
     *
     * @return clientId.
     */
    fun getClientId(): String

    /**
     *
     * Token endpoint URI.
     *
     * @return tokenEndpointUri.
     */
    fun getTokenEndpointUri(): URI

    /**
     *
     * Application redirect URI, following OAuth flows.
     *
     * @return appRedirect.
     */
    fun getAppRedirect(): String

    /**
     *
     * Injection of an [HttpURLConnection] producer used to perform HTTP requests.
     *
     * @return httpUrlConnectionProvider.
     */
    fun getHttpUrlConnectionProvider(): (URL) -> HttpURLConnection

    /**
     *
     * Injection of function employed to retrieve the current time in milliseconds.
     *
     * @return currentTimeMillisProvider.
     */
    fun getCurrentTimeMillisProvider(): () -> Long

    /**
     *
     * Revocation endpoint URI.
     *
     * @return revocationEndpointUri or null.
     */
    fun getRevocationEndpointUri(): URI?

}
