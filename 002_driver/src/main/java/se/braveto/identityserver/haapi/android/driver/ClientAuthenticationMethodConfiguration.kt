package se.braveto.identityserver.haapi.android.driver

import android.os.Parcel
import android.os.Parcelable
import java.io.ByteArrayOutputStream
import java.security.Key
import java.security.KeyStore
import java.security.PrivateKey
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.X509KeyManager
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler
import org.jose4j.keys.AesKey

/**
 * Defines all supported client authentication methods.
 */
sealed class ClientAuthenticationMethodConfiguration : Parcelable {
    /**
     * Use this to configure the driver library to never send any
     * client authentication information to the AS.
     */
    @Parcelize
    data object None : ClientAuthenticationMethodConfiguration()

    /**
     * Use this to configure the driver library for client secret authentication using the provided [secret].
     */
    @Parcelize
    data class Secret(val secret: String) : ClientAuthenticationMethodConfiguration()

    /**
     * Use this to configure the driver library for `tls_client_auth` using the provided [clientKeyStore]
     * and [clientKeyStorePassword] for mTLS and [serverTrustStore] to verify the authorization server's presented
     * certificate.
     */
    @Parcelize
    @TypeParceler<KeyStore, KeyStoreParceler>()
    data class Mtls(
        val clientKeyStore: KeyStore,
        val clientKeyStorePassword: CharArray,
        val serverTrustStore: KeyStore
    ): ClientAuthenticationMethodConfiguration() {
        /**
         * Runs on construction and unparceling; KeyStore.size() throws KeyStoreException if the
         * store was never loaded.
         */
        init {
            require(clientKeyStore.size() > 0) { "ClientKeyStore cannot be empty" }
            require(serverTrustStore.size() > 0) { "ServerTrustStore cannot be empty" }
        }
    }

    /**
     * Use this to configure the driver library for `tls_client_auth` using the provided [clientKeyStore]
     * and [clientKeyStorePassword] for mTLS and the provided [serverKeyPinnings] to verify the
     * authorization server's presented certificate by the digest (public key pinning).
     */
    @Parcelize
    @TypeParceler<KeyStore, KeyStoreParceler>()
    data class MtlsKeyHash(
        val clientKeyStore: KeyStore,
        val clientKeyStorePassword: CharArray,
        val serverKeyPinnings: Set<KeyPinning>,
        val isValidatingHostname: Boolean = true
    ): ClientAuthenticationMethodConfiguration() {

        /**
         * Runs on construction and unparceling; at least one pinned key is required or no server
         * certificate could match.
         */
        init {
            require(clientKeyStore.size() > 0) { "ClientKeyStore cannot be empty" }
            require(serverKeyPinnings.isNotEmpty()) { "The `serverKeyPinnings` cannot be empty." }
        }

        /**
         * Parcelable itself so the pinning set can be written to a parcel.
         */
        @Parcelize
        data class KeyPinning(val hostname: String, val publicKeyHash: String): Parcelable
    }

    /**
     * Common interface for both `Asymmetric` and `Symmetric` client authentication methods for JWTs.
     * Both methods require a JWT to send in the call to the authorization server, that either uses an asymmetric
     * instance of a [PrivateKey] from an Android [KeyStore] or a [SecretKey] that will be used to sign the outgoing
     * JWT.
     */
    sealed interface SignedJwt : Parcelable {
        /**
         * The algorithm to use for the client assertion.
         */
        val algorithmHeaderValue: String

        /**
        * The [PrivateKey] or [SecretKey] to use.
        */
        val key: Key

        /**
         * Use this to configure the driver library for `private_key_jwt` using the client's [PrivateKey].
         */
        @Parcelize
        @TypeParceler<KeyStore, KeyStoreParceler>()
        data class Asymmetric(
            val clientKeyStore: KeyStore,
            val clientKeyStorePassword: CharArray,
            val alias: String,
            val algorithmIdentifier: AlgorithmIdentifier
        ): ClientAuthenticationMethodConfiguration(), SignedJwt
        {

            // Runs on construction and unparceling; KeyStore.size() throws if the store was never
            // loaded.
            init {
                require(clientKeyStore.size() > 0) { "ClientKeyStore cannot be empty" }
            }

            /**
             * The `alg` header values for an asymmetric JWT signing algorithm.
             */
            enum class AlgorithmIdentifier(val identifier: String) {
                RS256("RS256"),
                RS384("RS384"),
                RS512("RS512"),
                PS256("PS256"),
                PS384("PS384"),
                PS512("PS512"),
                ES256("ES256"),
                ES384("ES384"),
                ES512("ES512")
            }

            // Derived in the constructor from the parceled enum, so it is rebuilt on unparceling
            // and need not be written.
            @IgnoredOnParcel
            override val algorithmHeaderValue: String = algorithmIdentifier.identifier

            // Recomputed on every read with a fresh KeyManagerFactory, so the key store and
            // password must still be usable whenever the key is needed, not only at construction.
            override val key: Key
                get() {
                    val keyManagerFactory =
                        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                    // Throws if the password cannot recover the keys in the store.
                    keyManagerFactory.init(clientKeyStore, clientKeyStorePassword)

                    // The first key manager that holds a private key for the alias
                    val clientKeyManager = keyManagerFactory.keyManagers.firstNotNullOfOrNull { keyManager ->
                        if (keyManager is X509KeyManager && keyManager.getPrivateKey(alias) != null) {
                            keyManager
                        } else {
                            null
                        }
                    }

                    // Looked up a second time on the chosen manager; if no manager holds a key for
                    // the alias, an IllegalArgumentException is thrown rather than returning null.
                    return clientKeyManager?.getPrivateKey(alias) ?: throw IllegalArgumentException(
                        "Cannot perform JWT assertion because there is no private key for the given alias!")
                }
        }

        /**
         * Use this to configure the driver library for a signed JWT using a [secretKey].
         */
        @Parcelize
        data class Symmetric(
            val secretKey: String,
            val signatureAlgorithm: SignatureAlgorithm
        ): ClientAuthenticationMethodConfiguration(), SignedJwt
        {

            /**
             * The `alg` header values for a symmetric JWT signing algorithm.
             */
            enum class SignatureAlgorithm(val identifier: String) {
                HS256("HS256"),
                HS384("HS384"),
                HS512("HS512"),
            }

            // Derived in the constructor from the parceled enum, so it is rebuilt on unparceling
            // and need not be written.
            @IgnoredOnParcel
            override val algorithmHeaderValue: String = signatureAlgorithm.identifier

            override val key: Key
                get() = AesKey(secretKey.toByteArray())
        }
    }
}

/**
 * A [KeyStore] is parcelled as its type and its content, stored and loaded again with an empty
 * password; the entries keep their own key password.
 */
internal object KeyStoreParceler : Parceler<KeyStore> {
    override fun create(parcel: Parcel): KeyStore =
        KeyStore.getInstance(parcel.readString()).apply { load(parcel.createByteArray()!!.inputStream(), CharArray(0)) }

    override fun KeyStore.write(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeByteArray(ByteArrayOutputStream().also { store(it, CharArray(0)) }.toByteArray())
    }
}
