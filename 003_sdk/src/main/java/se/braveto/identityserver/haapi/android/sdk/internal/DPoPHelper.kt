/*
 * Builds signed DPoP proof JWTs. Each call sets a random jti, the HTTP method, the request URI
 * without query or fragment, and the issue time. It then signs with the private key and embeds the
 * public key as a jwk header. The algorithm name comes from the caller and must match the key
 * pair's type.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import java.net.URI
import java.security.KeyPair
import java.security.SecureRandom
import org.jose4j.jwk.JsonWebKey
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims
import org.jose4j.jwt.NumericDate

// Creates DPoP proof tokens signed with the given key pair
class DPoPHelper(private val _keyPair: KeyPair, private val _jwsAlgorithm: String) {

    /**
     * Every call yields a distinct token through its new jti and current iat, so no proof is
     * reused across requests.
     */
    fun generateProofToken(method: String, uri: URI): String {
        val jws = JsonWebSignature()

        val claims = JwtClaims().apply {
            jwtId = newJti()
            setClaim(CLAIM_HTM, method)
            // A URI with query ?a=1 and fragment #f loses both here, keeping only scheme,
            // authority and path.
            setClaim(CLAIM_HTU, uri.htuFrom())
            issuedAt = NumericDate.now()
        }

        jws.payload = claims.toJson()
        jws.setHeader(HEADER_TYP, TYPE_DPOP)
        jws.algorithmHeaderValue = _jwsAlgorithm
        jws.key = _keyPair.private
        // The embedded public key lets the server verify the signature and bind the access token
        // to this key.
        jws.headers.setJwkHeaderValue(HEADER_JWK, JsonWebKey.Factory.newJwk(_keyPair.public))

        return jws.compactSerialization
    }

    private companion object {
        const val TYPE_DPOP = "dpop+jwt"
        const val HEADER_JWK = "jwk"
        const val HEADER_TYP = "typ"
        const val CLAIM_HTM = "htm"
        const val CLAIM_HTU = "htu"
    }

}

/**
 * 16 random bytes as 32 hex characters.
 */
private fun newJti(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

/**
 * The request URI without query and fragment, as DPoP compares it.
 */
private fun URI.htuFrom(): String = "$scheme://$authority$path"
