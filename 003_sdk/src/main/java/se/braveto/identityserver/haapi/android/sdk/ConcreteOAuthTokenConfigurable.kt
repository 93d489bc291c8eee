/*
 * Holds OAuth token client settings as read-only values implementing OAuthTokenConfigurable, with
 * no logic of its own.
 */
package se.braveto.identityserver.haapi.android.sdk

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * Callers supply how each URL is opened and which clock is read; revocationEndpointUri may be
 * null.
 */
@InternalSdkApi
internal class ConcreteOAuthTokenConfigurable(override val clientId: String, override val tokenEndpointUri: URI, override val appRedirect: String,
                                              override val httpUrlConnectionProvider: (URL) -> HttpURLConnection,
                                              override val currentTimeMillisProvider: () -> Long,
                                              override val revocationEndpointUri: URI?) : OAuthTokenConfigurable
