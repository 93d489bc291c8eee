package se.braveto.identityserver.haapi.android.driver.internal

import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec

/**
 * Key pair algorithms with their JWT names: `ES256`, `ES384` and `ES512`.
 */
internal enum class KeyPairAlgorithmConfig(
    val jwtAlgorithmName: String,
    val algorithmParameterSpec: AlgorithmParameterSpec,
    val algorithmType: String,
) {
    /**
     * The JWT name must stay paired with its curve, since a signature made on one curve verifies
     * only under the matching algorithm.
     */
    ES256("ES256", ECGenParameterSpec("secp256r1"), "EC"),
    ES384("ES384", ECGenParameterSpec("secp384r1"), "EC"),
    /**
     * ES512 uses the secp521r1 curve, not a 512-bit one; the JWT name and the curve size differ on
     * purpose.
     */
    ES512("ES512", ECGenParameterSpec("secp521r1"), "EC")
}
