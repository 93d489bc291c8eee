/*
 * Contract for Parcelable key pair sources that throw UnsupportedHaapiException when generation
 * fails.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.os.Parcelable
import java.security.KeyPair

interface GenKeyPair: Parcelable {
    @Throws(HaapiUnrecoverableException.UnsupportedHaapiException::class)
    fun genKeyPair(): KeyPair
}
