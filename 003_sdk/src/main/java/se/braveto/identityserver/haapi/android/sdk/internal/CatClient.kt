/*
 * Talks to the token endpoint's cat path in two steps. requestChallenge fetches a server
 * challenge, and requestCat posts that challenge with the attested certificate chain to obtain a
 * Client Attestation Token. The raw challenge string is kept for the reply, while its SHA-256 hash
 * is what the key store attests, so ChallengeResponse carries both. Responses are JSON parsed with
 * org.json, and all requests go through the given InternalClient.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import android.net.Uri
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.cert.Certificate
import java.util.Base64
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.driver.HaapiLogger

class CatClient(private val tokenEndpointUri: URI, private val clientId: String, private val httpClient: InternalClient) {

    class ChallengeResponse(val challengeString: String, val challengeHash: ByteArray) {

    }

    fun requestChallenge(): ChallengeResponse {
        logd("Requesting challenge")
        // appendPath adds a segment to the existing endpoint path, so /oauth/token becomes
        // /oauth/token/cat, followed by the client_id query parameter.
        val challengeUrl = URL(
            Uri.parse(tokenEndpointUri.toString())
                .buildUpon()
                .appendPath("cat")
                .appendQueryParameter("client_id", clientId)
                .build()
                .toString()
        )

        val acceptHeader = sequenceOf("Accept" to "application/json")

        val challengeResponse = httpClient.getString(challengeUrl, acceptHeader)

        return challengeResponse.extractChallengeFrom()
    }

    fun requestCat(challenge: String, certChain: List<Certificate>): String {
        logd("Replying to challenge and requesting CAT")
        // Uses the same cat path as the challenge request, but without the query parameter.
        val catUrl = URL(
            Uri.parse(tokenEndpointUri.toString())
                .buildUpon()
                .appendPath("cat")
                .build()
                .toString()
        )

        val acceptHeader = sequenceOf("Accept" to "application/json")

        // challenge_response carries the chain as PEM. For example, a 1000-byte certificate gives
        // 1336 Base64 characters, split into 20 lines of 64 and one line of 56.
        val formBody = sequenceOf(
            "challenge" to challenge,
            "challenge_response" to certChain.toPem()
        )

        // getString throws JSONException if the response has no cat field.
        return httpClient.postAndGetString(catUrl, acceptHeader, formBody).extractCatFrom()
    }
}

private fun logd(message: String) = HaapiLogger.debug(CatClient::class.java, SdkFollowUpTag.HAAPI_SDK_FLOW, message)

/**
 * The challenge is attested as the SHA-256 of its UTF-8 bytes.
 */
private fun String.extractChallengeFrom(): CatClient.ChallengeResponse {
    // A missing challenge field raises JSONException from org.json.
    val challenge = JSONObject(this).getString("challenge")
    return CatClient.ChallengeResponse(challenge, MessageDigest.getInstance("SHA-256").digest(challenge.toByteArray(UTF_8)))
}

private fun String.extractCatFrom(): String = JSONObject(this).getString("cat")

/**
 * PEM blocks joined by newlines, each with 64-column Base64.
 */
private fun List<Certificate>.toPem(): String = joinToString("\n") {
    "-----BEGIN CERTIFICATE-----\n" +
        Base64.getEncoder().encodeToString(it.encoded).chunked(64).joinToString("\n") +
        "\n-----END CERTIFICATE-----"
}
