/*
 * Generates, lists, loads and deletes signing key pairs held in an Android key store. Every
 * key-store access goes through keyStore, which builds and loads a fresh KeyStore of the stored
 * type on each read, so no instance is shared between calls. generate creates a key with an
 * attestation challenge and then reads back the certificate chain the store holds for that alias,
 * while generateKeyPair skips the challenge. Lookups and deletes log and swallow exceptions,
 * returning an empty list or null instead.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties.DIGEST_SHA256
import android.security.keystore.KeyProperties.DIGEST_SHA384
import android.security.keystore.KeyProperties.DIGEST_SHA512
import android.security.keystore.KeyProperties.PURPOSE_SIGN
import android.security.keystore.KeyProperties.PURPOSE_VERIFY

import java.io.IOException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.util.Collections

import kotlinx.parcelize.Parcelize

import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.KeyPairAlgorithmConfig

/**
 * Default implementations for {@link KeyPairStoreWrapper}.
 *
 * @property type A given {@link KeyStore#type}
 */
@Parcelize
class DefaultKeyPairStoreWrapper private constructor(private val type: String) : KeyPairStoreWrapper {

  /**
   * The public constructor always targets the Android key store; the private one only fixes the
   * store type that keyStore opens.
   */
  constructor() : this("AndroidKeyStore")

  override fun generate(challenge: ByteArray, alias: String, config: KeyPairAlgorithmConfig): KeyPairStoreWrapper.Result {
    HaapiLogger.debug(javaClass, DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION, "Generating KeyPair / attestation certificate chain for: %s", alias)

    // The key must be created first, because the chain read next exists only once the store holds
    // an entry for this alias, and it carries the attestation for the given challenge.
    val keyPair = generateKeyPair(alias, config, challenge)
    val certificateChain = keyStore.getCertificateChain(alias)

    return KeyPairStoreWrapper.Result(keyPair, certificateChain.toList())
  }

  override fun generateKeyPair(alias: String, config: KeyPairAlgorithmConfig): KeyPair {
    return generateKeyPair(alias, config, null)
  }

  /**
   * Any failure while opening or reading the store yields an empty list rather than an exception.
   */
  override fun aliases(): List<String> {
    return try {
      Collections.list(keyStore.aliases())
    } catch (exception: Exception) {
      HaapiLogger.error(DefaultKeyPairStoreWrapper::class.java, DriverFollowUpTag.HAAPI_DRIVER_KEYSTORE, "Failed to aliases() due to exception", exception)
      listOf()
    }
  }

  /**
   * Matches the prefix anywhere in the alias, not only at the start, so prefix "k" keeps both
   * "key1" and "ak".
   */
  fun aliases(prefix: String) = aliases().filter { it.contains(prefix) }

  override fun getKeyPair(alias: String): KeyPair? {
    HaapiLogger.debug(javaClass, DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION, "Try to load KeyPair for alias: %s", alias)

    return try {
      // A missing alias or an entry that is not a private key gives null through the safe cast,
      // and then no chain is read.
      val privateKey = keyStore.getKey(alias, null) as? PrivateKey
      privateKey?.let {
        val certificateChain = keyStore.getCertificateChain(alias)
        // The public half is taken from the first certificate of the stored chain, the one issued
        // for this key.
        val publicKey = certificateChain.first().publicKey
        KeyPair(publicKey, it)
      }
    } catch (exception: Exception) {
      HaapiLogger.error(DefaultKeyPairStoreWrapper::class.java, DriverFollowUpTag.HAAPI_DRIVER_KEYSTORE, "Failed to load KeyPair due to exception", exception)
      null
    }
  }

  override fun deleteKeyPair(alias: String) {
    HaapiLogger.debug(javaClass, DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION, "Deleting KeyPair for alias: %s", alias)

    // Errors are only logged, so callers get no signal that the delete failed.
    try {
      keyStore.deleteEntry(alias)
    } catch (exception: Exception) {
      HaapiLogger.error(DefaultKeyPairStoreWrapper::class.java, DriverFollowUpTag.HAAPI_DRIVER_KEYSTORE, "Failed to delete KeyPair due to exception", exception)
    }
  }

  internal val keyStore: KeyStore
    @Throws(KeyStoreException::class, IllegalArgumentException::class, IOException::class, NoSuchAlgorithmException::class, CertificateException::class)
    get() = KeyStore.getInstance(type).apply {
      load(null)
    }

  private fun generateKeyPair(alias: String, config: KeyPairAlgorithmConfig, challenge: ByteArray?): KeyPair {
    HaapiLogger.debug(
            javaClass,
            DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION,
            "Generating KeyPair for: %s",
            mapOf(
                    "alias" to alias,
                    "algorithmType" to config.algorithmType,
                    "algorithmParameterSpec" to config.algorithmParameterSpec.toString(),
                    "challenge" to (challenge?.contentToString() ?: "null")
            )
    )

    // Keys may only sign and verify, using SHA-256, SHA-384 or SHA-512 digests, and the
    // attestation challenge is set only when one is given.
    val spec = KeyGenParameterSpec.Builder(alias, PURPOSE_SIGN or PURPOSE_VERIFY).apply {
      setAlgorithmParameterSpec(config.algorithmParameterSpec)
      setDigests(DIGEST_SHA256, DIGEST_SHA384, DIGEST_SHA512)
      challenge?.let { setAttestationChallenge(it) }
    }.build()

    // The provider is fixed to the Android key store whatever the stored type is, and initializing
    // with spec makes the new key live under alias.
    val keyGenerator = KeyPairGenerator.getInstance(config.algorithmType, "AndroidKeyStore")
    keyGenerator.initialize(spec)

    return keyGenerator.generateKeyPair()
  }
}
