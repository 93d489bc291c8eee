/*
 * Generates a key pair in software through genKeyPairGenerator, serializes it with Java object
 * serialization, Base64-encodes it and saves the string in storage under the alias with PREFIX in
 * front. getKeyPair runs the same path backwards: it reads the string, decodes it and deserializes
 * it. It returns null when nothing is stored or the stored object is not a KeyPair. Every public
 * method passes the alias through adjustingKey, so an alias with or without the prefix reaches the
 * same entry. deleteAll relies on that shared prefix to remove only these entries from a Storage
 * that may hold others.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.KeyPair

import kotlinx.parcelize.Parcelize

import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.KeyPairAlgorithmConfig
import se.braveto.identityserver.haapi.android.driver.Storage

@Parcelize
class KeyPairGeneratorStorage(
    internal val storage: Storage,
    private val keyPairAlgorithmConfig: KeyPairAlgorithmConfig,
    private val genKeyPairGenerator: GenKeyPair = EphemeralKeyPairGenerator(keyPairAlgorithmConfig)
) : KeyPairGenerating, Parcelable {

    override fun generateKeyPair(alias: String): KeyPair {
        HaapiLogger.debug(this::class.java, DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION,
            "Generating and storing KeyPair for alias: %s", adjustingKey(alias)
        )

        try {
            val keyPair = genKeyPairGenerator.genKeyPair()
            // The pair is turned into bytes and Base64-encoded because it is stored as a string.
            val encodedKeyPair = ByteArrayOutputStream().use { stream ->
                ObjectOutputStream(stream).writeObject(keyPair)
                Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
            }

            storage.set(encodedKeyPair, adjustingKey(alias))

            return keyPair

        } catch (unsupportedHaapiException: HaapiUnrecoverableException.UnsupportedHaapiException) {
            HaapiLogger.error(
                this::class.java,
                DriverFollowUpTag.HAAPI_DRIVER_STORAGE,
                "Failed generating KeyPair.",
                unsupportedHaapiException
            )
            throw unsupportedHaapiException
        } catch (exception: Exception) {
            HaapiLogger.error(
                this::class.java,
                DriverFollowUpTag.HAAPI_DRIVER_STORAGE,
                "Failed generating KeyPair.",
                exception
            )
            // Any other failure, whether in generation, serialization or storage, is wrapped so
            // callers see a single exception type.
            throw HaapiUnrecoverableException.UnsupportedHaapiException(exception)
        }
    }

    override fun getKeyPair(alias: String): KeyPair? {
        HaapiLogger.debug(this::class.java, DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION,
            "Loading stored KeyPair for alias: %s", adjustingKey(alias)
        )

        // A missing entry short-circuits to null, so an unknown alias is not an error.
        return storage.get(adjustingKey(alias))?.run {
            val encodedValue = this
            val decoded = Base64.decode(encodedValue, Base64.DEFAULT)
            decoded.inputStream().use { inputStream ->
                try {
                    val objectInputStream = ObjectInputStream(inputStream)
                    val deserializedObject = objectInputStream.readObject()
                    // A stored object of another type gives null rather than an exception.
                    deserializedObject as? KeyPair
                } catch (exception: Exception) {
                    HaapiLogger.error(
                        this@KeyPairGeneratorStorage::class.java,
                        DriverFollowUpTag.HAAPI_DRIVER_STORAGE,
                        "Failed to load Storage KeyPair.",
                        exception
                    )
                    // The unreadable entry is deleted before the rethrow, so the next call for
                    // this alias finds nothing and returns null instead of failing again.
                    storage.delete(adjustingKey(alias))
                    throw exception
                }
            }
        }
    }

    override fun deleteKeyPair(alias: String) {
        HaapiLogger.debug(
            this::class.java,
            DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION,
            "Deleting Storage KeyPair for config alias: %s",
            adjustingKey(alias),
        )

        storage.delete(adjustingKey(alias))
    }

    /**
     * Uses ES256, and through the primary constructor's default an EphemeralKeyPairGenerator built
     * from it.
     */
    internal constructor(storage: Storage) : this(
        storage,
        KeyPairAlgorithmConfig.ES256,
    )

    // Namespaces the alias with PREFIX so that deleteAll can find every stored key pair.
    private fun adjustingKey(originalKey: String): String =
        if (originalKey.startsWith(PREFIX)) originalKey else "$PREFIX$originalKey"

    /**
     * Removes every entry whose key starts with PREFIX and leaves all other entries in the same
     * Storage as they are.
     */
    internal fun deleteAll() {
        with(storage) {
            getAll()
                .filterKeys { it.startsWith(PREFIX) }
                .forEach { delete(it.key) }
        }
    }

    companion object {

        internal const val PREFIX = "HAAPI_KP_FALLBACK"
    }
}
