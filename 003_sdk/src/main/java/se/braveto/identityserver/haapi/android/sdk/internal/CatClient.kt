package se.braveto.identityserver.haapi.android.sdk.internal

import android.net.Uri
import java.net.URI
import java.net.URL
import java.security.cert.Certificate

class CatClient(private val tokenEndpointUri: URI, private val clientId: String, private val httpClient: InternalClient) {

    class ChallengeResponse(val challengeString: String, val challengeHash: ByteArray) {

    }

    /**
     * Fetches a challenge from the "cat" path under the token endpoint, sending client_id as a
     * query parameter.
     */
    fun requestChallenge(): ChallengeResponse {
        logd("Requesting challenge")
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

    /**
     * Posts the challenge back with the attested certificate chain in PEM form and returns the CAT
     * taken from the reply.
     */
    fun requestCat(challenge: String, certChain: List<Certificate>): String {
        logd("Replying to challenge and requesting CAT")
        val catUrl = URL(
            Uri.parse(tokenEndpointUri.toString())
                .buildUpon()
                .appendPath("cat")
                .build()
                .toString()
        )

        val acceptHeader = sequenceOf("Accept" to "application/json")

        // The challenge string must be the one received from requestChallenge, since the chain
        // attests it.
        val formBody = sequenceOf(
            "challenge" to challenge,
            "challenge_response" to certChain.toPem()
        )

        return httpClient.postAndGetString(catUrl, acceptHeader, formBody).extractCatFrom()
    }
}
