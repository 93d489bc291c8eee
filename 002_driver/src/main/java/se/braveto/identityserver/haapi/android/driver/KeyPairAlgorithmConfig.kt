/*
 * Ties each JWT algorithm name to the elliptic-curve parameters and key type used to generate its
 * key pair.
 */
package se.braveto.identityserver.haapi.android.driver

import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec

enum class KeyPairAlgorithmConfig(val jwtAlgorithmName: String,
                                  val algorithmParameterSpec: AlgorithmParameterSpec,
                                  val algorithmType: String) {
    ES256("ES256", ECGenParameterSpec("secp256r1"), "EC"),
    ES384("ES384", ECGenParameterSpec("secp384r1"), "EC"),
    /**
     * ES512 uses the 521-bit curve, as JWA defines it.
     */
    ES512("ES512", ECGenParameterSpec("secp521r1"), "EC")
}
