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
    val clientId: String

    /**
     *
     * Token endpoint URI.
     *
     * @return tokenEndpointUri.
     */
    val tokenEndpointUri: URI

    /**
     *
     * Application redirect URI, following OAuth flows.
     *
     * @return appRedirect.
     */
    val appRedirect: String

    /**
     *
     * Injection of an [HttpURLConnection] producer used to perform HTTP requests.
     *
     * @return httpUrlConnectionProvider.
     */
    val httpUrlConnectionProvider: (URL) -> HttpURLConnection

    /**
     *
     * Injection of function employed to retrieve the current time in milliseconds.
     *
     * @return currentTimeMillisProvider.
     */
    val currentTimeMillisProvider: () -> Long

    /**
     *
     * Revocation endpoint URI.
     *
     * @return revocationEndpointUri or null.
     */
    val revocationEndpointUri: URI?

}
