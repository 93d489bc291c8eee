/*
 * Declares a parcelable store of key pairs that also offers lookup and deletion through
 * KeyPairGetDeleting. generate takes a challenge along with the alias and config, and returns the
 * new pair together with its certificate chain. generateKeyPair returns only the pair. Both list
 * the same checked exceptions.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.os.Parcelable

import java.security.InvalidAlgorithmParameterException
import java.security.KeyPair
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.Certificate

import se.braveto.identityserver.haapi.android.driver.KeyPairAlgorithmConfig
import se.braveto.identityserver.haapi.android.driver.KeyPairGetDeleting

private const val ANDROID_KEYSTORE = "AndroidKeyStore"

interface KeyPairStoreWrapper : KeyPairGetDeleting, Parcelable {

    @Throws(
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        IllegalArgumentException::class,
        InvalidAlgorithmParameterException::class,
    )
    fun generate(
        challenge: ByteArray,
        alias: String,
        config: KeyPairAlgorithmConfig,
    ): Result

    @Throws(
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        IllegalArgumentException::class,
        InvalidAlgorithmParameterException::class,
    )
    fun generateKeyPair(alias: String, config: KeyPairAlgorithmConfig): KeyPair

    fun aliases(): List<String>

    /**
     * The certificate chain can be passed to toPem to get it as text.
     */
    data class Result(
        val keyPair: KeyPair,
        val certificateChain: List<Certificate>,
    )
}
