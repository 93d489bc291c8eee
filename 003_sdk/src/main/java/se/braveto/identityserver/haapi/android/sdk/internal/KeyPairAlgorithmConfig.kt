/*
 * Maps each JWT ECDSA algorithm name to its elliptic-curve generation parameters and its key type.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec

enum class KeyPairAlgorithmConfig(
    val jwtAlgorithmName: String,
    val algorithmParameterSpec: AlgorithmParameterSpec,
    val algorithmType: String
) {
    ES256("ES256", ECGenParameterSpec("secp256r1"), "EC"),
    ES384("ES384", ECGenParameterSpec("secp384r1"), "EC"),
    /**
     * ES512 uses the 521-bit curve; 512 is not a typo.
     */
    ES512("ES512", ECGenParameterSpec("secp521r1"), "EC")
}
