/*
 * Runs HaapiTokenManager end to end against IdentityServerStandIn and checks what comes back: the
 * DPoP proof's header and claims, the access token, and the requests the manager sends. The cases
 * cover each way of proving the client (key attestation, client secret, symmetric signed JWT, and
 * mTLS with either a trust store or a pinned key hash), a proof key kept in the app's storage,
 * token caching against minTokenTtl, the use_dpop_nonce retry and the Client-Info header. The
 * shared test helpers start the server and parse the compact JWS strings without verifying them.
 */
package se.braveto.identityserver.haapi.android.driver

import android.os.Parcel
import java.security.MessageDigest
import java.security.Security
import java.time.Duration
import java.util.Base64
import org.jose4j.jwt.JwtClaims
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.braveto.identityserver.haapi.android.driver.internal.DefaultKeyPairStoreWrapper
import se.braveto.identityserver.haapi.android.driver.internal.HttpClient
import se.braveto.identityserver.haapi.android.driver.internal.Interceptor
import se.braveto.identityserver.haapi.android.driver.internal.KeyPairGeneratorStorage
import se.braveto.identityserver.stubs.IdentityServerStandIn.ATTESTATION_CLIENT
import se.braveto.identityserver.stubs.IdentityServerStandIn.CLIENT_SECRET
import se.braveto.identityserver.stubs.IdentityServerStandIn.JWT_CLIENT
import se.braveto.identityserver.stubs.IdentityServerStandIn.JWT_SHARED_SECRET
import se.braveto.identityserver.stubs.IdentityServerStandIn.MTLS_CLIENT
import se.braveto.identityserver.stubs.IdentityServerStandIn.SECRET_CLIENT
import se.braveto.identityserver.stubs.IdentityServerStandIn.TOKEN_PATH
import se.braveto.identityserver.stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class HaapiTokenManagerTest {

    @Test
    fun `DPoP tokens via key attestation and a CAT`() {
        // Registering AndroidKeyStoreStandIn makes canSupportAttestation true and gives keys an
        // attestation chain ending in its root, which the server is then set to trust.
        Security.addProvider(AndroidKeyStoreStandIn())
        try {
            assertTrue(HaapiTokenManager.canSupportAttestation())
            standIn { attestationRoots = setOf(AndroidKeyStoreStandIn.root()) }.use { server ->
                HaapiTokenManager.Builder(server.tokenEndpoint(), ATTESTATION_CLIENT).build().use { manager ->
                    val tokens = manager.getDpopTokensFor("GET", server.authorizationEndpoint())
                    // The stand-in gives a token only when the proof's key is the attested key.
                    assertEquals("dpop+jwt", jws(tokens.proofTokenString).getHeader("typ"))
                    // htu is the URI the proof is for, so it must equal the authorization endpoint
                    // passed in, not the token endpoint.
                    assertEquals(server.authorizationEndpoint().toString(), claimsOf(tokens.proofTokenString).getStringClaimValue("htu"))
                }
            }
        } finally {
            Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        }
    }

    @Test
    fun `DPoP tokens via client secret, signed JWT and mTLS with an ephemeral key`() {
        val password = "changeit".toCharArray()
        // Each side gets its own self-signed certificate. The server trusts the client's
        // certificate, and the mTLS configurations either trust or pin the server's.
        val (serverKeys, serverCertificate) = tlsKeyStore("server", password)
        val (clientKeys, clientCertificate) = tlsKeyStore("client", password)
        standIn {
            httpsKeyStore = serverKeys
            httpsKeyStorePassword = password
            clientTrustStore = trustStore(clientCertificate)
        }.use { server ->
            val mtls = ClientAuthenticationMethodConfiguration.Mtls(clientKeys, password, trustStore(serverCertificate))
            // The pin is the standard Base64 of a SHA-256 digest over the server certificate's
            // encoded public key.
            val serverKeyHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(serverCertificate.publicKey.encoded))
            val pinned = ClientAuthenticationMethodConfiguration.MtlsKeyHash(clientKeys, password,
                setOf(ClientAuthenticationMethodConfiguration.MtlsKeyHash.KeyPinning("server", serverKeyHash)))
            val jwt = ClientAuthenticationMethodConfiguration.SignedJwt.Symmetric(JWT_SHARED_SECRET,
                ClientAuthenticationMethodConfiguration.SignedJwt.Symmetric.SignatureAlgorithm.HS256)
            // The secret and JWT clients use the plain-HTTP token endpoint. Both mTLS variants
            // need the HTTPS base URI so that a client certificate can be presented.
            listOf(
                Triple(server.tokenEndpoint(), SECRET_CLIENT, ClientAuthenticationMethodConfiguration.Secret(CLIENT_SECRET)),
                Triple(server.tokenEndpoint(), JWT_CLIENT, jwt),
                Triple(server.httpsBaseUri().resolve(TOKEN_PATH), MTLS_CLIENT, mtls),
                Triple(server.httpsBaseUri().resolve(TOKEN_PATH), MTLS_CLIENT, pinned)
            ).forEach { (tokenEndpoint, clientId, authentication) ->
                HaapiTokenManager.Builder(tokenEndpoint, clientId)
                    .setUseAttestation(false)
                    .setClientAuthenticationMethodConfiguration(authentication)
                    .build().use {
                        assertTrue(clientId, it.getDpopTokensFor("POST", tokenEndpoint).accessTokenString.isNotEmpty())
                    }
            }
            // The configuration travels in a parcel with its key stores.
            val parcel = Parcel.obtain().apply { writeParcelable(mtls, 0); setDataPosition(0) }
            // setDataPosition(0) rewinds the parcel before this read. The copy must hold the same
            // certificates under their original aliases, which shows the key stores survive the
            // parcel.
            val copy = parcel.readParcelable(javaClass.classLoader, ClientAuthenticationMethodConfiguration.Mtls::class.java)!!
            assertEquals(clientCertificate, copy.clientKeyStore.getCertificate("client"))
            assertEquals(serverCertificate, copy.serverTrustStore.getCertificate("trusted"))
        }
    }

    @Test
    fun `DPoP tokens with a key kept in the app's storage`() {
        // MapStorage holds the key pair as strings, so the test can read it back through
        // KeyPairGeneratorStorage afterwards.
        val storage = MapStorage()
        standIn().use { server ->
            secretClientManager(server, "storage-backed")
                .setTokenBoundConfiguration(TokenBoundConfiguration("bound-key", KeyPairAlgorithmConfig.ES384, storage) {
                    System.currentTimeMillis()
                })
                .build().use { manager ->
                    val tokens = manager.getDpopTokensFor("GET", server.authorizationEndpoint())
                    val stored = KeyPairGeneratorStorage(storage, KeyPairAlgorithmConfig.ES384).getKeyPair("bound-key")
                    // The proof's embedded JWK must be the public half of the stored pair, which
                    // shows the manager signed with that key.
                    assertArrayEquals(stored!!.public.encoded, proofKey(tokens).encoded)
                    assertEquals("ES384", jws(tokens.proofTokenString).algorithmHeaderValue)
                }
        }
    }

    @Test
    fun `a cached token is reused until minTokenTtl, then a fresh one is fetched`() {
        // The access token lives for 2 seconds and minTokenTtl is 1 second, so a token is reused
        // while more than 1 second of its life remains. The second call comes at once and reuses
        // it. After the 1.1-second sleep only about 0.9 seconds remain, so the third call fetches
        // a new token.
        standIn { accessTokenLifetime = 2 }.use { server ->
            secretClientManager(server, "cached").setMinTokenTtl(Duration.ofSeconds(1)).build().use { manager ->
                val first = manager.getDpopTokensFor("GET", server.authorizationEndpoint())
                val second = manager.getDpopTokensFor("GET", server.authorizationEndpoint())
                assertEquals(first.accessTokenString, second.accessTokenString)
                // Each use gets its own proof.
                assertNotEquals(first.proofTokenString, second.proofTokenString)
                Thread.sleep(1_100)
                val third = manager.getDpopTokensFor("GET", server.authorizationEndpoint())
                assertNotEquals(first.accessTokenString, third.accessTokenString)
            }
        }
    }

    @Test
    fun `a use_dpop_nonce answer is retried with the server's nonce`() {
        // dpopNonceChallenge makes the server first answer use_dpop_nonce. The returned tokens
        // must carry that nonce, and the final proof must repeat it in its nonce claim.
        standIn { dpopNonceChallenge = true }.use { server ->
            secretClientManager(server, "nonce").build().use { manager ->
                val tokens = manager.getDpopTokensFor("GET", server.authorizationEndpoint())
                assertNotNull(tokens.dpopNonce)
                assertEquals(tokens.dpopNonce, claimsOf(tokens.proofTokenString).getClaimValue("nonce"))
            }
        }
    }

    @Test
    fun `the token request carries Client-Info when an application context is set`() {
        val sent = mutableListOf<HttpClient.Request>()
        // This records each token request. It writes nothing to a parcel, because the test only
        // needs a live instance.
        val recorder = object : Interceptor<HttpClient.Request> {
            override fun intercept(value: HttpClient.Request) {
                sent += value
            }

            override fun describeContents() = 0

            override fun writeToParcel(dest: Parcel, flags: Int) = Unit
        }
        val context = RuntimeEnvironment.getApplication()
        standIn().use { server ->
            HaapiTokenManager(server.tokenEndpoint(), SECRET_CLIENT, null, recorder, DefaultKeyPairStoreWrapper()) {
                keyStoreAlias = "client-info"
                useAttestation = false
                clientAuthenticationMethodConfiguration = ClientAuthenticationMethodConfiguration.Secret(CLIENT_SECRET)
                applicationContext = context
            }.use { manager ->
                val tokens = manager.getDpopTokensFor("GET", server.authorizationEndpoint())
                val headers = sent.single().headers
                // Client-Info is signed with the proof key, so verifying it with the key from the
                // DPoP proof ties the two headers together.
                val clientInfo = jws(headers.getValue("Client-Info")).apply { key = proofKey(tokens) }
                assertTrue(clientInfo.verifySignature())
                assertEquals("haapi+client+info+jwt", clientInfo.getHeader("typ"))
                val claims = JwtClaims.parse(clientInfo.payload)
                val proofHash = MessageDigest.getInstance("SHA-256").digest(headers.getValue("DPoP").toByteArray())
                // dph is the unpadded Base64url SHA-256 of the exact DPoP header value sent with
                // the same request.
                assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(proofHash), claims.getStringClaimValue("dph"))
                assertEquals(context.packageName, (claims.getClaimValue("app") as Map<*, *>)["appId"])
            }
        }
    }
}
