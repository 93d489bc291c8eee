/*
 * Generates a new key pair on each call, using the standard Java KeyPairGenerator set up from a
 * KeyPairAlgorithmConfig that defaults to ES256. Because the class is Parcelable, it can be passed
 * through Android bundles, and its config is the only state carried with it. Each call logs the
 * algorithm, creates and initializes a generator, and returns a new pair. Any failure is logged
 * and rethrown as UnsupportedHaapiException.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.os.Parcelable
import java.security.KeyPair
import java.security.KeyPairGenerator
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.KeyPairAlgorithmConfig
import se.braveto.identityserver.haapi.android.driver.internal.DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION
import se.braveto.identityserver.haapi.android.driver.internal.DriverFollowUpTag.HAAPI_DRIVER_DCR

@Parcelize
class EphemeralKeyPairGenerator(private val keyPairAlgorithmConfig: KeyPairAlgorithmConfig = KeyPairAlgorithmConfig.ES256) : GenKeyPair, Parcelable {

    @Throws(HaapiUnrecoverableException.UnsupportedHaapiException::class)
    override fun genKeyPair(): KeyPair {
        HaapiLogger.debug(
            EphemeralKeyPairGenerator::class.java,
            HAAPI_DRIVER_ATTESTATION,
            "Generating an Ephemeral KeyPair using algorithm: %s",
            keyPairAlgorithmConfig.jwtAlgorithmName
        )

        // Every exception here, such as an unknown algorithm type or a rejected parameter spec,
        // becomes the same unrecoverable exception, with the original kept as its cause.
        return try {

            val keyPairGenerator =
                KeyPairGenerator.getInstance(keyPairAlgorithmConfig.algorithmType)

            keyPairGenerator.initialize(keyPairAlgorithmConfig.algorithmParameterSpec)

            keyPairGenerator.genKeyPair()

        } catch (exception: Exception) {
            HaapiLogger.error(
                EphemeralKeyPairGenerator::class.java,
                HAAPI_DRIVER_DCR,
                "Failed generating KeyPair.",
                exception
            )

            throw HaapiUnrecoverableException.UnsupportedHaapiException(exception)
        }
    }
}
