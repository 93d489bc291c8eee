/*
 * Covers the failures a HaapiTokenManager reports: attestation without a key store, an attestation
 * chain that ends in no trusted root, a client the server refuses, one key-store alias used by two
 * managers, use after close, and a configuration with neither attestation nor client
 * authentication. Server-side refusals surface as HaapiUnrecoverableException subclasses that
 * carry the server's error code. Misuse raises IllegalArgumentException or IllegalStateException.
 */
package se.braveto.identityserver.haapi.android.driver

import java.net.URI
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.braveto.identityserver.haapi.android.driver.internal.HaapiUnrecoverableException
import se.braveto.identityserver.stubs.IdentityServerStandIn.ATTESTATION_CLIENT
import se.braveto.identityserver.stubs.IdentityServerStandIn.SECRET_CLIENT
import se.braveto.identityserver.stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class HaapiTokenManagerErrorsTest {

    @Test
    fun `a device the server does not accept, or without a key store, or a refused client is unsupported`() {
        // An empty attestationRoots set means no chain can end in a trusted root, which the second
        // half of this block relies on.
        standIn { attestationRoots = emptySet() }.use { server ->
            val uri = server.authorizationEndpoint()
            // No key store: no attestation, and the attested key cannot be made.
            assertFalse(HaapiTokenManager.canSupportAttestation())
            HaapiTokenManager.Builder(server.tokenEndpoint(), ATTESTATION_CLIENT).build().use { manager ->
                assertThrows(HaapiUnrecoverableException.KeyStoreException::class.java) { manager.getDpopTokensFor("GET", uri) }
            }
            // A chain that does not end in a trusted root: "Invalid Android Environment".
            Security.addProvider(AndroidKeyStoreStandIn())
            // The provider is registered for the whole JVM, so removing it in finally keeps a
            // failed assertion from leaking it into later tests.
            try {
                HaapiTokenManager.Builder(server.tokenEndpoint(), ATTESTATION_CLIENT).build().use { manager ->
                    val failure = assertThrows(HaapiUnrecoverableException.UnsupportedDeviceException::class.java) {
                        manager.getDpopTokensFor("GET", uri)
                    }
                    assertEquals("invalid_input", failure.error)
                }
            } finally {
                Security.removeProvider(AndroidKeyStoreStandIn.NAME)
            }
        }
        // Setting refusal makes the server answer the secret client with access_denied, which the
        // manager reports as the same UnsupportedDeviceException as the untrusted chain.
        standIn { client(SECRET_CLIENT).refusal = "access_denied" }.use { server ->
            secretClientManager(server, "refused").build().use { manager ->
                val failure = assertThrows(HaapiUnrecoverableException.UnsupportedDeviceException::class.java) {
                    manager.getDpopTokensFor("GET", server.authorizationEndpoint())
                }
                assertEquals("access_denied", failure.error)
            }
        }
    }

    @Test
    fun `a key alias has one manager at a time, and a closed manager gives no tokens`() {
        // No server listens on this port, so each check here must fail before any request gets an
        // answer.
        val tokenEndpoint = URI("http://127.0.0.1:1/oauth/token")
        val first = HaapiTokenManager(tokenEndpoint, "client") { keyStoreAlias = "shared" }
        assertThrows(IllegalArgumentException::class.java) {
            HaapiTokenManager(tokenEndpoint, "other-client") { keyStoreAlias = "shared" }
        }
        first.close()
        assertThrows(IllegalStateException::class.java) { first.getDpopTokensFor("GET", tokenEndpoint) }
        HaapiTokenManager(tokenEndpoint, "other-client") { keyStoreAlias = "shared" }.close()
        // With no client authentication, attestation is the only credential left.
        assertThrows(IllegalArgumentException::class.java) {
            HaapiTokenManager(tokenEndpoint, "client") { useAttestation = false }
        }
    }
}
