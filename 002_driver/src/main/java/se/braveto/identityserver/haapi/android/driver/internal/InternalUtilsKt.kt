/*
 * Provides a helper that hashes a string with SHA-256 and encodes the digest as unpadded URL-safe
 * Base64.
 */
@file:JvmName("InternalUtilsKt")

package se.braveto.identityserver.haapi.android.driver.internal

import java.security.MessageDigest
import java.nio.charset.StandardCharsets
import java.util.Base64

internal fun String.base64UrlEncodedsOfSha256Hash(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(this.toByteArray(StandardCharsets.US_ASCII))
        // The 32-byte digest yields 43 characters, because the trailing padding is dropped.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash)
    }
