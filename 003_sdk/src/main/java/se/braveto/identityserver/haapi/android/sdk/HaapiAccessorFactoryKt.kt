/*
 * Connects HaapiConfiguration to the driver by converting a client authentication method
 * configuration with the configuration's client id, token endpoint and clock.
 */
package se.braveto.identityserver.haapi.android.sdk

import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.driver.internal.AuthenticationMethod
import se.braveto.identityserver.haapi.android.driver.internal.toAuthenticationMethod

/**
 * The nullable result comes unchanged from the driver's conversion, and any clock set on the
 * configuration reaches the authentication method.
 */
internal fun HaapiConfiguration.toAuthenticationMethod(clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration): AuthenticationMethod? =
    clientAuthenticationMethodConfiguration.toAuthenticationMethod(
        clientId,
        tokenEndpointUri,
        currentTimeMillisProvider
    )
