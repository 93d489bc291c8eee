package se.braveto.identityserver.haapi.android.driver.internal

import android.util.Base64

import java.net.HttpURLConnection
import java.net.URI
import java.security.Key
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration

/**
 * Captures the CN value up to the first comma, so a CN containing an escaped comma is cut short.
 */
private val cnPatternRegex = Regex("CN=([^,]+)")

fun ClientAuthenticationMethodConfiguration.toAuthenticationMethod(
    clientId: String,
    tokenEndpointUri: URI,
    currentTimeMillisProvider: () -> Long,
): AuthenticationMethod? =
    when (this) {
        is ClientAuthenticationMethodConfiguration.None -> null
        is ClientAuthenticationMethodConfiguration.Secret -> AuthenticationMethod.Secret(clientId, secret)
        is ClientAuthenticationMethodConfiguration.Mtls ->
            AuthenticationMethod.Mtls(clientKeyStore, clientKeyStorePassword, serverTrustStore)

        is ClientAuthenticationMethodConfiguration.MtlsKeyHash ->
            AuthenticationMethod.MtlsKeyHash(
                clientKeyStore,
                clientKeyStorePassword,
                serverKeyPinnings,
                isValidatingHostname
            )

        is ClientAuthenticationMethodConfiguration.SignedJwt -> {
            // The client id is passed twice, as issuer and subject of the signed JWT, and the
            // token endpoint URI is used as audience.
            AuthenticationMethod.SignedJwt(
                clientId, clientId, tokenEndpointUri.toString(), algorithmHeaderValue, key, currentTimeMillisProvider
            )
        }
    }

// Extract the hostname from the certificate and the public key hash
fun getHostnameAndPublicKeyHash(certificate: X509Certificate): Pair<String?, String> {
    val subjectDN = certificate.subjectDN.name // e.g.: CN=localhost,OU=none,O=none,L=none,ST=none,C=none
    // Only the first CN in the DN is used; when there is none the hostname is null.
    val hostnameFromCertificate = cnPatternRegex.find(subjectDN)?.groups?.takeIf { it.size >= 2 }?.get(1)?.value
    val encodedPublicKey = certificate.publicKey.encoded
    val messageDigest = MessageDigest.getInstance("SHA-256")
    // The hash is over the whole encoded public key (SubjectPublicKeyInfo), not over the
    // certificate, so a reissued certificate with the same key keeps matching.
    val digest = messageDigest.digest(encodedPublicKey)
    // NO_WRAP keeps the Base64 on one line so it compares equal to the configured pin string; a
    // SHA-256 digest of 32 bytes encodes to 44 characters.
    val serverPublicKeyHash = Base64.encodeToString(digest, Base64.NO_WRAP)
    return hostnameFromCertificate to serverPublicKeyHash
}

/**
 * Defines the ways in which the device can authenticate itself to the Authorization Server.
 */
sealed class AuthenticationMethod {

  /**
   * Connections are authenticated by secret.
   *
   * @param clientId client ID to be used in basic authentication header
   * @param secret secret to be used in basic authentication header
   */
  data class Secret(
    val clientId: String,
    val secret: String
  ) : AuthenticationMethod() {
    override fun applyCredentialsTo(
      httpURLConnection: HttpURLConnection,
      headers: MutableMap<String, String>,
      parameters: MutableMap<String, Any>
    ) {
      // Client ID and secret are joined with a colon before encoding, so a colon in the client ID
      // would make the split ambiguous.
      val payload = "$clientId:$secret"
      // toByteArray uses UTF-8, e.g. "a:b" encodes to "YTpi".
      val encodedPayload = java.util.Base64.getEncoder().encodeToString(payload.toByteArray())
      // Overwrites any Authorization header already in the map.
      headers["Authorization"] = "Basic $encodedPayload"
    }
  }

  /**
   * Connections are authenticated with a mutual TLS handshake.
   *
   * @param clientKeyStore the keystore that contains the key material
   * @param clientKeyStorePassword the password to unlock the key material
   * @param serverTrustStore the keystore that contains the server's CA
   */
  data class Mtls(
    val clientKeyStore: KeyStore,
    val clientKeyStorePassword: CharArray,
    val serverTrustStore: KeyStore
  ) : AuthenticationMethod() {

    override fun applyCredentialsTo(
      httpURLConnection: HttpURLConnection,
      headers: MutableMap<String, String>,
      parameters: MutableMap<String, Any>
    ) {
      // Plain HTTP connections get no credentials at all, since there is no TLS handshake to carry
      // a client certificate.
      if (httpURLConnection is HttpsURLConnection) {
        val trustManager =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).also {
            it.init(serverTrustStore)
          }
        val keyManager =
          KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).also {
            // Throws if the password cannot unlock the private keys in the keystore.
            it.init(clientKeyStore, clientKeyStorePassword)
          }
        val sslContext =
          SSLContext.getInstance("SSL").also {
            it.init(keyManager.keyManagers, trustManager.trustManagers, null)
          }
        // The factory is set per connection, so other connections keep the default TLS setup; it
        // must be set before the connection opens.
        httpURLConnection.sslSocketFactory = sslContext.socketFactory
      }
    }
  }

  /**
   * Connections are authenticated with a mutual TLS handshake, with the server validated
   * against pinned keys.
   *
   * @param clientKeyStore the keystore that contains the key material
   * @param clientKeyStorePassword the password to unlock the key material
   * @param serverKeyPinnings the server key pinnings
   * @param isValidatingHostname option to enable or disable hostname validation
   */
  data class MtlsKeyHash(
    val clientKeyStore: KeyStore,
    val clientKeyStorePassword: CharArray,
    val serverKeyPinnings: Set<ClientAuthenticationMethodConfiguration.MtlsKeyHash.KeyPinning>,
    val isValidatingHostname: Boolean
  ) : AuthenticationMethod() {

    // Extracts the common name from a distinguished name.
    val cnPatternRegex = Regex("CN=([^,]+)")

    override fun applyCredentialsTo(
      httpURLConnection: HttpURLConnection,
      headers: MutableMap<String, String>,
      parameters: MutableMap<String, Any>
    ) {
      // Plain HTTP connections get no credentials at all, since there is no TLS handshake to carry
      // a client certificate.
      if (httpURLConnection is HttpsURLConnection) {

        val trustManager =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).also {

            // Initialize the TrustManagerFactory with a keystore containing no CA certificates,
            // leaving the validation to MtlsKeyHashTrustManager.
            val noCaCertKeystore =
              KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }

            // Loading with null stream and password gives an empty keystore, so this manager
            // trusts no CA on its own.
            it.init(noCaCertKeystore)
          }

        // Throws if the factory yields no X509TrustManager; the first one found is wrapped, so
        // server checks go through MtlsKeyHashTrustManager and the pinned keys rather than
        // any CA.
        val x509TrustManager = trustManager.trustManagers.firstNotNullOf { it as? X509TrustManager }
        val hostnameValidatingTrustManager =
          MtlsKeyHashTrustManager(x509TrustManager, this@MtlsKeyHash)

        val keyManager =
          KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).also {
            it.init(clientKeyStore, clientKeyStorePassword)
          }

        val sslContext =
          SSLContext.getInstance("SSL").also {
            // Only the wrapping manager is passed, so the default CA-based trust path is never
            // used on these connections; a null SecureRandom selects the default source.
            it.init(
              keyManager.keyManagers,
              arrayOf<TrustManager>(hostnameValidatingTrustManager),
              null
            )
          }

        // The factory is set per connection, so other connections keep the default TLS setup; it
        // must be set before the connection opens.
        httpURLConnection.sslSocketFactory = sslContext.socketFactory
      }
    }
  }

  /**
   * Connections are authenticated with an asymmetric signed JWT.
   */
  data class SignedJwt(
    val subject: String,
    val issuer: String,
    val audience: String,
    val algorithmHeaderValue: String,
    val key: Key,
    val currentTimeMillisProvider: () -> Long
  ) : AuthenticationMethod() {

    override fun applyCredentialsTo(
      httpURLConnection: HttpURLConnection,
      headers: MutableMap<String, String>,
      parameters: MutableMap<String, Any>
    ) {
      // The clock is read on every call, so each request carries an assertion with fresh time
      // claims.
      val jwtAssertion =
        JwtGenerator.buildJWTClientAssertion(
          subject,
          issuer,
          audience,
          algorithmHeaderValue,
          key,
          currentTimeMillisProvider()
        )
      // The assertion goes in body parameters, not headers, as the JWT bearer client assertion
      // scheme requires.
      parameters["client_assertion_type"] = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"
      parameters["client_assertion"] = jwtAssertion
    }
  }

  /**
   * Insert authentication mechanism-specific credentials into a connection before it's sent.
   *
   * @param httpURLConnection a connection instance.
   * @param headers request headers that will be sent with the request.
   * @param parameters body parameters that will be sent with the request
   */
  abstract fun applyCredentialsTo(
    httpURLConnection: HttpURLConnection,
    headers: MutableMap<String, String>,
    parameters: MutableMap<String, Any>
  )
}
