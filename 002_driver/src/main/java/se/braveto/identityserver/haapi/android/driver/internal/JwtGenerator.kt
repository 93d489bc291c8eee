/*
 * Builds a signed, compact-serialized JWT for use as a client assertion. It carries the subject,
 * issuer and audience, a random id, and an expiry taken from the caller's clock value.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import java.security.Key
import java.security.SecureRandom
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims
import org.jose4j.jwt.NumericDate

internal object JwtGenerator {
    internal fun buildJWTClientAssertion(
        subject: String,
        issuer: String,
        audience: String,
        algorithmHeaderValue: String,
        key: Key,
        currentTimeMillis: Long,
        secondsToExpire: Long = 300L
    ): String {
        val jws = JsonWebSignature().apply {
            payload = JwtClaims().apply {
                setSubject(subject)
                setIssuer(issuer)
                val randomByteArray = ByteArray(16)
                SecureRandom().nextBytes(randomByteArray)
                // The 16 random bytes become a 32-character lowercase hex id, two digits per byte;
                // a negative byte such as -1 prints unsigned as ff.
                jwtId = randomByteArray.joinToString("") { byteValue -> "%02x".format(byteValue) }
                setAudience(audience)
                // NumericDate keeps whole seconds, so 1_000_000 ms with the default 300 seconds
                // gives an expiry of 1300.
                expirationTime = NumericDate.fromMilliseconds(currentTimeMillis).apply { addSeconds(secondsToExpire) }
            }.toJson()

            this.algorithmHeaderValue = algorithmHeaderValue
            this.key = key
        }

        // The signature is computed here, with the key and algorithm set above.
        return jws.compactSerialization
    }
}
