/*
 * Maps this configuration's client id, token endpoint and time provider, together with the given
 * client authentication configuration, to the driver's AuthenticationMethod, possibly null.
 */
@file:JvmName("OAuthTokenManagerKt")

package se.braveto.identityserver.haapi.android.sdk

import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.driver.internal.AuthenticationMethod
import se.braveto.identityserver.haapi.android.driver.internal.toAuthenticationMethod

/**
 * OAuthTokenManager calls this when it builds its HttpClient.
 */
internal fun OAuthTokenConfigurable.toAuthenticationMethod(
        clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration
): AuthenticationMethod? = clientAuthenticationMethodConfiguration.toAuthenticationMethod(
    clientId, tokenEndpointUri, currentTimeMillisProvider
)
