package se.braveto.identityserver.haapi.android.driver

import android.os.Parcelable
import java.io.IOException
import java.io.InvalidClassException
import java.io.OptionalDataException
import java.io.StreamCorruptedException
import java.security.KeyPair
import kotlin.jvm.Throws

/**
 * An interface to get or delete a key pair from a key store.
 *
 */
interface KeyPairGetDeleting : Parcelable {

    /**
     * Get key pair from key store.
     *
     * Returns 'null' if no key found under the provided [alias].
     */
    @Throws(
        ClassNotFoundException::class,
        InvalidClassException::class,
        StreamCorruptedException::class,
        OptionalDataException::class,
        IOException::class,
        SecurityException::class,
        NullPointerException::class
    )
    /**
     * A missing alias yields null rather than an exception; the declared exceptions cover failures
     * while reading back a stored key.
     */
    fun getKeyPair(alias: String): KeyPair?

    /**
     * Delete key pair under provided [alias].
     */
    fun deleteKeyPair(alias: String)
}
