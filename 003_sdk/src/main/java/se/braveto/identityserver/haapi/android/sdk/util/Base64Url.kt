package se.braveto.identityserver.haapi.android.sdk.util

import java.util.Base64

/**
 * Decodes base64url text; padding is optional.
 */
fun base64UrlDecode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)

/**
 * Encodes to base64url text without padding, as WebAuthn expects.
 */
fun base64UrlEncode(value: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(value)
