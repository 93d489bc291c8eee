/*
 * Creates signing key pairs inside the Android key store with an attestation challenge, and
 * returns each pair together with the certificate chain the key store holds for it. The algorithm
 * entry in Config supplies the parameter spec and key type, and an optional configurer may adjust
 * the KeyGenParameterSpec builder. deleteKeyPair removes an entry by alias, so generation and
 * deletion must use the same alias.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.Certificate

private const val ANDROID_KEYSTORE = "AndroidKeyStore"

class AttestedKeyPairGenerator @JvmOverloads constructor(private val _config: Config = DEFAULT_CONFIG) {

    /**
     * Exposed so callers can pick the JWS algorithm name that matches the generated key.
     */
    val keyPairAlgorithmConfig: KeyPairAlgorithmConfig = _config.keyPairAlgorithm

    data class Config(
        val keyPairAlgorithm: KeyPairAlgorithmConfig,
        val builderConfigurer: (builder: KeyGenParameterSpec.Builder) -> Unit = { }
    ) {

    }

    data class GenerationResult(val keyPair: KeyPair, val certificateChain: List<Certificate>) {

    }

    companion object {
        val DEFAULT_CONFIG = Config(KeyPairAlgorithmConfig.ES256)
    }

    /**
     * Generates a key pair in the Android key store whose certificate chain attests the given challenge.
     */
    fun generate(challenge: ByteArray, alias: String): GenerationResult {
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        ).apply {
            setAlgorithmParameterSpec(_config.keyPairAlgorithm.algorithmParameterSpec)
            setDigests(
                KeyProperties.DIGEST_SHA256,
                KeyProperties.DIGEST_SHA384,
                KeyProperties.DIGEST_SHA512
            )
        }

        // The configurer runs after the defaults, so it can override the algorithm and digests. It
        // runs before the challenge is set, so the challenge passed in always wins.
        _config.builderConfigurer(builder)

        builder.setAttestationChallenge(challenge)

        val keyGenSpec = builder.build()

        // Generating the pair stores it under the alias, and the chain is then read back from the
        // key store for that same alias.
        return KeyPairGenerator.getInstance(
            _config.keyPairAlgorithm.algorithmType,
            ANDROID_KEYSTORE
        ).run {
            initialize(keyGenSpec)
            generateKeyPair()
        }.let { GenerationResult(it, getAttestationCertificateChain(alias)) }
    }

    private fun getAttestationCertificateChain(keyAlias: String): List<Certificate> {
        return KeyStore.getInstance(ANDROID_KEYSTORE).apply {
            // AndroidKeyStore needs load(null) before its entries can be read or deleted.
            load(null)
        }.let { keyStore ->
            keyStore.getCertificateChain(keyAlias)
        }.toList()
    }

    fun deleteKeyPair(alias: String) {
        KeyStore.getInstance(ANDROID_KEYSTORE).run {
            load(null)
            deleteEntry(alias)
        }
    }
}
