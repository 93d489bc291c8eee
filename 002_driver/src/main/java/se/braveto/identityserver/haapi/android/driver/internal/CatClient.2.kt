package se.braveto.identityserver.haapi.android.driver.internal

import java.security.MessageDigest

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.driver.toParsingException

private const val FIELD_CAT = "cat"

private const val FIELD_CHALLENGE = "challenge"

private const val FIELD_CHALLENGE_RESPONSE = "challenge_response"

private const val ERROR_DESC_INVALID_ANDROID_ENVIRONMENT = "Invalid Android Environment"

/**
 * Parses the challenge and pairs it with the SHA-256 of its default-charset (UTF-8) bytes. A
 * missing field becomes "" via optString and is then rejected.
 */
private fun extractChallengeFrom(body: String): CatClient.ChallengeResponse {
    val value = JSONObject(body).optString(FIELD_CHALLENGE).ensureNonEmpty()

    return CatClient.ChallengeResponse(value, value.toByteArray().sha256())
}

private fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

/**
 * Rejects whitespace-only values too, since isBlank is true for them, not just for "".
 */
private fun String.ensureNonEmpty(): String = also {
    if (isBlank())
        throw toParsingException("Missing challenge on challenge request.")
}
