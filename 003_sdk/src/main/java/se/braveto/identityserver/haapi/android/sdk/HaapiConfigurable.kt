package se.braveto.identityserver.haapi.android.sdk

import android.content.Context
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration
import se.braveto.identityserver.haapi.android.driver.TokenBoundConfiguration

interface HaapiConfigurable {
    /**
     * The key store alias when creating and retrieving the device public key when using Client Private Key JWT
     * as authentication method.
     */
    val keyStoreAlias: String

    /**
     * The client id of the client application that is using the HAAPI driver.
     */
    val clientId: String

    /**
     * The URL to the Braveto Identity Server.
     */
    val baseUri: URI

    /**
     * The token endpoint URL
     */
    val tokenEndpointUri: URI

    /**
     * The authorization endpoint URL
     */
    val authorizationEndpointUri: URI

    /**
     * A lambda that returns the additional OAuth parameters to include in the authorization request.
     */
    val authorizationParametersProvider: (() -> OAuthAuthorizationParameters)?

    /**
     * A lambda that returns a map of HTTP headers to include in HTTP requests to the Braveto Identity Server.
     */
    val httpHeadersProvider: (() -> Map<String, String>)?

    /**
     * The installed app redirect URI to be used after completing authorization.
     */
    val appRedirect: String

    /**
     * Whether the redirect to the requested redirect_uri location should be followed automatically.
     */
    val isAutoRedirect: Boolean

    /**
     * Opens the connection for each request URL; supplying a custom provider lets callers
     * configure or replace the HTTP transport.
     */
    val httpUrlConnectionProvider: (URL) -> HttpURLConnection

    /**
     * Minimum remaining lifetime a token needs; a token expiring sooner than this is treated as
     * unusable.
     */
    val minTokenTtl: Duration

    /**
     * Clock in epoch milliseconds used for time-based decisions; replaceable so expiry checks can
     * run against a controlled time.
     */
    val currentTimeMillisProvider: () -> Long

    /**
     * Whether client attestation is used when authenticating the client.
     */
    val useAttestation: Boolean

    /**
     * Where the driver keeps the DPoP key when the device key store cannot; null for none.
     */
    val tokenBoundConfiguration: TokenBoundConfiguration?

    /**
     * The application context; when set, the driver sends its Client-Info risk assessment.
     */
    val context: Context?
}
