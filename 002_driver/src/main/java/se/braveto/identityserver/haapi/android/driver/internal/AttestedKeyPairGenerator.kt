package se.braveto.identityserver.haapi.android.driver.internal

import android.os.Parcelable
import java.security.KeyPair
import java.security.cert.Certificate
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.KeyPairAlgorithmConfig
import se.braveto.identityserver.haapi.android.driver.internal.HaapiUnrecoverableException.KeyStoreException

/**
 * Parcelable so it can travel inside a Bundle or Intent, which requires the wrapper and config it
 * holds to be parcelable too.
 */
@Parcelize
class AttestedKeyPairGenerator(
    val keyPairStoreWrapper: KeyPairStoreWrapper,
    val config: KeyPairAlgorithmConfig,
) : KeyPairGenerating, Parcelable {

    /**
     * Retrieves a stored KeyPair, by its associated [alias].
     *
     * @return a [KeyPair] if found, null otherwise.
     */
    @Throws(KeyStoreException::class)
    override fun getKeyPair(alias: String): KeyPair? {
        // Only RuntimeException is wrapped here; checked exceptions from the wrapper pass through
        // unchanged.
        return try {
            // The alias is logged as is at debug level, while the error paths log it only through
            // maskedValue.
            HaapiLogger.debug(javaClass, DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION, "Try to load stored KeyPair for alias: %s", alias)
            keyPairStoreWrapper.getKeyPair(alias)
        } catch (e: RuntimeException) {
            throw KeyStoreException(e)
        }
    }

    /**
     * Generates a KeyPair and its attestation certificate chain for the given [alias], using the given [challenge]
     * and configuration.
     */
    @Throws(KeyStoreException::class)
    fun generate(challenge: ByteArray, alias: String): KeyPairStoreWrapper.Result {
        HaapiLogger.debug(
            javaClass,
            DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION,
            "Generating a KeyPair / attestation certificate chain for alias: %s",
            alias,
        )
        // Every failure, checked or not, is logged and rethrown as KeyStoreException, so callers
        // handle a single exception type.
        return try {
            keyPairStoreWrapper.generate(challenge, alias, config)
        } catch (exception: Exception) {
            HaapiLogger.error(
                javaClass,
                DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION,
                "Failed generating attested KeyPair for alias: " + HaapiLogger.maskedValue(alias),
                exception,
            )
            throw KeyStoreException(exception)
        }
    }

    /**
     * Generate a new KeyPair, which will be stored under the associated [alias].
     *
     * The KeyPair will be stored in the Android Keystore, depending on the used [KeyPairStoreWrapper].
     *
     * @param alias The key to retrieve the KeyPair later on.
     *
     * @return the newly generated [KeyPair].
     */
    @Throws(KeyStoreException::class)
    override fun generateKeyPair(alias: String): KeyPair {
        HaapiLogger.debug(
            javaClass,
            DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION,
            "Generating attested KeyStore backed KeyPair for alias: %s",
            alias,
        )
        // Uses the same config as generate, so keys made with or without a challenge share one
        // algorithm setup.
        return try {
            keyPairStoreWrapper.generateKeyPair(alias, config)
        } catch (exception: Exception) {
            HaapiLogger.error(
                javaClass,
                DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION,
                "Failed generating attested KeyPair for alias: " + HaapiLogger.maskedValue(alias),
                exception,
            )
            throw KeyStoreException(exception)
        }
    }

    /**
     * Tries to delete the associated KeyPair by its [alias].
     */
    override fun deleteKeyPair(alias: String) {
        // No try/catch here, so any exception from the wrapper reaches the caller unwrapped,
        // unlike the other methods.
        HaapiLogger.debug(
            javaClass,
            DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION,
            "Deleting attested KeyStore backed KeyPair for alias: %s",
            alias,
        )
        keyPairStoreWrapper.deleteKeyPair(alias)
    }

    /**
     * Pairs a key pair with its certificate chain; this class never builds one itself.
     */
    data class GenerationResult(
        val keyPair: KeyPair,
        val certificateChain: List<Certificate>,
    )
}
