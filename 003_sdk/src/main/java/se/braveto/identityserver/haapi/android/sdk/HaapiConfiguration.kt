/*
 * Holds the settings a HAAPI client runs with, filling both the HAAPI and OAuth token
 * configuration contracts in one value. The client id, endpoints, app redirect and the two
 * provider lambdas must be given; the rest take defaults.
 */
package se.braveto.identityserver.haapi.android.sdk

import android.content.Context
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration
import se.braveto.identityserver.haapi.android.driver.TokenBoundConfiguration

/**
 * By default, a connection is opened per URL and cast to HttpURLConnection, so a non-HTTP URL
 * throws ClassCastException. The clock is the system clock, and attestation and auto redirect are
 * on. Equality compares the lambdas by reference.
 */
data class HaapiConfiguration(
    override val clientId: String,
    override val baseUri: URI,
    override val tokenEndpointUri: URI,
    override val authorizationEndpointUri: URI,
    override val authorizationParametersProvider: (() -> OAuthAuthorizationParameters)?,
    override val httpHeadersProvider: (() -> Map<String, String>)?,
    override val appRedirect: String,
    override val keyStoreAlias: String = DEFAULT_KEY_STORE_ALIAS,
    override val isAutoRedirect: Boolean = true,
    override val httpUrlConnectionProvider: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
    override val minTokenTtl: Duration = DEFAULT_MIN_TOKEN_TTL,
    override val currentTimeMillisProvider: () -> Long = { System.currentTimeMillis() },
    override val revocationEndpointUri: URI? = null,
    override val useAttestation: Boolean = true,
    override val tokenBoundConfiguration: TokenBoundConfiguration? = null,
    override val context: Context? = null,
) : HaapiConfigurable, OAuthTokenConfigurable
