/*
 * Starts a server with default settings and builds a manager that proves the secret client with
 * its secret instead of attestation. It then fetches tokens for a GET on the authorization
 * endpoint and prints them without asserting anything. Both the server and the manager are opened
 * with use, so each is closed even if the call throws.
 */
package se.braveto.identityserver.haapi.android.driver.example

import org.jose4j.jws.JsonWebSignature
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.driver.HaapiTokenManager
import se.braveto.identityserver.stubs.IdentityServerStandIn
import se.braveto.identityserver.stubs.IdentityServerStandIn.CLIENT_SECRET
import se.braveto.identityserver.stubs.IdentityServerStandIn.SECRET_CLIENT

/**
 * The README's example of a caller: a HaapiTokenManager gets a DPoP-bound HAAPI token from the identity
 * server stand-in and prints its type. Surefire runs it only when asked: -Dtest=HaapiTokenManagerExample.
 */
@RunWith(RobolectricTestRunner::class)
class HaapiTokenManagerExample {

    @Test
    fun printTokenType() {
        IdentityServerStandIn().start().use { server ->
            HaapiTokenManager.Builder(server.tokenEndpoint(), SECRET_CLIENT)
                .setUseAttestation(false)
                .setClientAuthenticationMethodConfiguration(ClientAuthenticationMethodConfiguration.Secret(CLIENT_SECRET))
                .build().use { manager ->
                    val tokens = manager.getDpopTokensFor("GET", server.authorizationEndpoint())
                    // The proof is parsed only to read its typ header. Its signature is not
                    // checked.
                    val proof = JsonWebSignature().apply { compactSerialization = tokens.proofTokenString }
                    println("Token type: DPoP (access token ${tokens.accessTokenString.take(4)}..., proof typ ${proof.getHeader("typ")})")
                }
        }
    }
}
