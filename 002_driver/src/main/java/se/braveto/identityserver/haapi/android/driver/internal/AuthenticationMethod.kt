package se.braveto.identityserver.haapi.android.driver.internal

import android.util.Base64

import java.net.URI
import java.security.MessageDigest
import java.security.cert.X509Certificate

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
