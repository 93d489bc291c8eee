/*
 * Builds signed DPoP proof tokens from one key pair and one JWS algorithm. generateProofToken
 * fills the JWT claims (random id, HTTP method, target URI, issue time from the injected clock,
 * optional nonce and access-token value), then sets the typ, alg and jwk headers and signs with
 * the private key. The clock is a constructor parameter, so issue times come from the caller.
 * newJti and htuFrom supply the id and target values.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.os.Parcelable

import java.net.URI
import java.security.KeyPair
import java.security.SecureRandom
import java.util.Objects

import kotlinx.parcelize.Parcelize

import org.jose4j.jwk.JsonWebKey
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims
import org.jose4j.jwt.NumericDate

import se.braveto.identityserver.haapi.android.driver.HaapiLogger

/**
 * DPoP helper class for creating DPoP proof tokens.
 */

@Parcelize
class DpopHelper(
        internal val keyPair: KeyPair,
        val jwsAlgorithm: String,
        private val currentTimeMillisProvider: () -> Long
) : Parcelable {

    fun generateProofToken(method: String, uri: URI, nonce: String?, accessToken: String?): String {
        HaapiLogger.debug(javaClass, DriverFollowUpTag.HAAPI_DRIVER_FLOW, "Generating Dpop proof of possession for: $uri")
        return JsonWebSignature().apply {
            payload = JwtClaims().apply {
                jwtId = newJti()
                setClaim(CLAIM_HTM, method)
                setClaim(CLAIM_HTU, htuFrom(uri))
                issuedAt = NumericDate.fromMilliseconds(currentTimeMillisProvider())
                nonce?.let { setClaim(CLAIM_NONCE, it) }
                // ath is set from the access token through base64UrlEncodedsOfSha256Hash; nonce
                // and ath are both left out when their argument is null.
                accessToken?.let { setClaim(CLAIM_ATH, it.base64UrlEncodedsOfSha256Hash()) }
            }.toJson()
            setHeader(HEADER_TYP, TYPE_DPOP)
            algorithmHeaderValue = jwsAlgorithm
            key = keyPair.private
            // The header carries the public half of the same key pair whose private key signs the
            // token.
            headers.setJwkHeaderValue(HEADER_JWK, JsonWebKey.Factory.newJwk(keyPair.public))
        }.compactSerialization
    }

    override fun equals(other: Any?) = when (other) {
        is DpopHelper -> other.keyPair.private == keyPair.private && other.keyPair.public == keyPair.public &&
                other.jwsAlgorithm == jwsAlgorithm && other.currentTimeMillisProvider == currentTimeMillisProvider
        else -> false
    }

    override fun hashCode() = Objects.hash(keyPair, jwsAlgorithm)

    companion object {

        const val HEADER_TYP = "typ"

        const val HEADER_JWK = "jwk"

        const val TYPE_DPOP = "dpop+jwt"

        const val CLAIM_HTM = "htm"

        const val CLAIM_HTU = "htu"

        const val CLAIM_NONCE = "nonce"

        const val CLAIM_ATH = "ath"

    }

}

internal fun newJti(): String {
    // Sixteen random bytes give a 32-character lowercase hex id, new for each token.
    val bytes = ByteArray(16)
    SecureRandom().nextBytes(bytes)
    return bytes.toHex()
}

internal fun htuFrom(uri: URI): String {
    val scheme = uri.scheme
    val authority = uri.authority
    val path = uri.path
    return "$scheme://$authority$path"
}

/**
 * Each byte becomes two hex digits, and the formatter treats negative bytes as unsigned, so -1
 * gives "ff" and 10 gives "0a".
 */
private fun ByteArray.toHex(): String =
    joinToString(separator = "") { byte -> "%02x".format(byte) }
