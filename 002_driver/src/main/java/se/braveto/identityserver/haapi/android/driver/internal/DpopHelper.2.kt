package se.braveto.identityserver.haapi.android.driver.internal

import java.net.URI
import java.security.SecureRandom

/**
 * Returns 32 lowercase hex characters from 16 random bytes.
 */
internal fun newJti(): String {
    val bytes = ByteArray(16)
    SecureRandom().nextBytes(bytes)
    return bytes.toHex()
}

/**
 * Query and fragment are dropped, as DPoP htu compares URIs without them; a null part prints
 * "null".
 */
internal fun htuFrom(uri: URI): String {
    val scheme = uri.scheme
    val authority = uri.authority
    val path = uri.path
    return "$scheme://$authority$path"
}

private fun ByteArray.toHex(): String =
    joinToString(separator = "") { byte -> "%02x".format(byte) }
