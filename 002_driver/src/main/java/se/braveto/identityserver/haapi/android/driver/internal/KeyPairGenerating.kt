package se.braveto.identityserver.haapi.android.driver.internal

import java.security.KeyPair
import se.braveto.identityserver.haapi.android.driver.KeyPairGetDeleting

/**
 * Adds generation to the get and delete operations, so one implementation owns the whole key
 * lifecycle for an alias.
 */
interface KeyPairGenerating : KeyPairGetDeleting {
    /**
     * @param alias The [String] used to store and retrieve [KeyPair] to and from [KeyPairStore].
     * Generates and returns the [KeyPair] associated with this [alias].
     */
    @Throws(HaapiUnrecoverableException.KeyStoreException::class)
    fun generateKeyPair(alias: String): KeyPair
}
