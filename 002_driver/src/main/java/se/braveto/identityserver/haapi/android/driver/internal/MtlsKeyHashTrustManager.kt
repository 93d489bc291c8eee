package se.braveto.identityserver.haapi.android.driver.internal

import java.security.GeneralSecurityException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.internal.DriverFollowUpTag.HAAPI_DRIVER_FLOW

class MtlsKeyHashTrustManager(
    private val defaultX509TrustManager: X509TrustManager,
    private val hash: AuthenticationMethod.MtlsKeyHash
) : X509TrustManager {

    /**
     * Client checks are left entirely to the default trust manager; only server checks use the key
     * pins.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        defaultX509TrustManager.checkClientTrusted(chain, authType)
    }

    /**
     * Validates the server certificate by compares the key pinning from the configuration with the
     * public key hashes from the server certificate.
     */
    override fun checkServerTrusted(serverCertificates: Array<out X509Certificate>?, authType: String?) {
        // A null or empty chain is rejected with IllegalArgumentException before any pin is
        // checked, so an empty chain can never pass as trusted.
        serverCertificates
            ?.takeIf(Array<out X509Certificate>::isNotEmpty)
            ?: throw IllegalArgumentException("There is no server certificates to assert the connection.")

        // Any certificate in the chain may match, not only the leaf, provided each certificate from
        // the leaf up to it is signed by the next one; the first such certificate whose key hash
        // equals a pinned hash is enough, and the default trust manager is never consulted for the
        // server side.
        serverCertificates.firstOrNull { certificate ->
            val (hostnameFromCertificate, serverPublicKeyHash) = getHostnameAndPublicKeyHash(certificate)
            hash.serverKeyPinnings.any { keyPinning ->
                if (hash.isValidatingHostname) {
                    // With hostname validation, both the CN and the key hash must match the same
                    // pinning entry; a certificate without a CN yields a null hostname and cannot
                    // match.
                    keyPinning.hostname == hostnameFromCertificate && keyPinning.publicKeyHash == serverPublicKeyHash
                } else {
                    keyPinning.publicKeyHash == serverPublicKeyHash
                }
            } && isSignedChainUpTo(serverCertificates, certificate)
        }?.also { foundMatch ->
            HaapiLogger.debug(
                javaClass, HAAPI_DRIVER_FLOW,
                "There is a matching server public key with one of the key pinnings: $foundMatch"
            )
            HaapiLogger.info(
                javaClass, HAAPI_DRIVER_FLOW,
                "There is a matching server public key with one of the key pinnings."
            )
        } ?: run {
            // the public key hash could not be found on received certificates
            HaapiLogger.error(
                javaClass, HAAPI_DRIVER_FLOW,
                "NO certificate found with a public key that matches any of the provided server key pinnings."
            )
            // Throwing CertificateException makes the TLS handshake fail, which is how a rejection
            // is reported from an X509TrustManager.
            throw CertificateException(
                "MTLS failed because NO certificate found with a public key that matches any of the provided server key pinnings."
            )
        }
    }

    /**
     * Accepted issuers come from the default trust manager, even though server trust here rests on
     * pins alone.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return defaultX509TrustManager.acceptedIssuers
    }

    private fun isSignedChainUpTo(chain: Array<out X509Certificate>, certificate: X509Certificate): Boolean {
        val end = chain.indexOf(certificate)
        return (0 until end).all { i ->
            try {
                chain[i].verify(chain[i + 1].publicKey)
                true
            } catch (e: GeneralSecurityException) {
                false
            }
        }
    }
}
