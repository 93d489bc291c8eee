/*
 * Obtains a HAAPI access token (CAT) from a "cat" path under the token endpoint in two requests.
 * requestChallenge sends a GET with the client ID, reads a non-blank "challenge" field and returns
 * it with its SHA-256 hash. requestCat posts a challenge string and a certificate chain as form
 * fields, and returns the non-blank "cat" value with any DPoP nonce from the response. Both
 * methods turn a Failure response into a thrown exception. Identity-server and unrecoverable
 * HTTP-client exceptions are rethrown unchanged, and any other throwable is wrapped in
 * UnexpectedException.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.net.Uri

import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.cert.Certificate

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.IdsvrHaapiException
import se.braveto.identityserver.haapi.android.driver.toParsingException
import se.braveto.identityserver.haapi.android.driver.internal.DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION
import se.braveto.identityserver.haapi.android.driver.internal.DriverFollowUpTag.HAAPI_DRIVER_FLOW

class CatClient(
    private val tokenEndpointUri: URI,
    private val clientId: String,
    private val httpClient: HttpClient
) {

    class ChallengeResponse(
        val challengeString: String,
        val challengeHash: ByteArray
    )

    data class CatResponse(val cat: String, val dpopNonce: String?)

    @Throws(HaapiUnrecoverableException.UnexpectedException::class, IdsvrHaapiException::class)
    fun requestChallenge(): ChallengeResponse {
        HaapiLogger.info(javaClass, HAAPI_DRIVER_FLOW, "Requesting CAT challenge")
        val url = URL(
            Uri.parse(tokenEndpointUri.toString())
                .buildUpon()
                .appendPath("cat")
                .appendQueryParameter("client_id", clientId)
                .build()
                .toString()
        )

        val headers = sequenceOf("Accept" to "application/json")
        val response = httpClient.get(url, headers.toMap(), null)
        HaapiLogger.info(javaClass, HAAPI_DRIVER_FLOW, "Received CAT challenge response.")

        return when (response) {
            is HttpClient.Response.Success -> {
                // A body without a non-blank "challenge" field makes extractChallengeFrom throw a
                // parsing exception, even though the HTTP call itself succeeded.
                extractChallengeFrom(response.response).also {
                    HaapiLogger.debug(
                        javaClass, HAAPI_DRIVER_ATTESTATION, "Received CAT challenge with: %s",
                        it.challengeString
                    )
                }
            }

            is HttpClient.Response.Failure -> {
                HaapiLogger.error(
                    javaClass,
                    HAAPI_DRIVER_FLOW, "Did not receive a CAT challenge, instead an error.", response.throwable
                )
                // Only these two exception kinds reach the caller unchanged. Any other throwable
                // is wrapped together with the server's error code and description.
                when (response.throwable) {
                    is IdsvrHaapiException, is HttpClientUnrecoverableException -> throw response.throwable
                    else -> throw HaapiUnrecoverableException.UnexpectedException(
                        response.throwable as Exception,
                        response.errorDescription,
                        response.error
                    )
                }
            }
        }
    }

    @Throws(
        HaapiUnrecoverableException.UnexpectedException::class,
        HaapiUnrecoverableException.UnsupportedDeviceException::class,
        Exception::class
    )
    fun requestCat(challenge: String, certChain: List<Certificate>): CatResponse {
        HaapiLogger.info(
            javaClass,
            HAAPI_DRIVER_FLOW, "Replying to CAT challenge and requesting HAAPI Access Token."
        )
        val url = URL(
            Uri.parse(tokenEndpointUri.toString())
                .buildUpon()
                .appendPath("cat")
                .build()
                .toString()
        )

        val headers = sequenceOf("Accept" to "application/json")
        // The certificate chain is sent as text produced by toPem, in the "challenge_response"
        // form field, next to the challenge being answered.
        val form = sequenceOf(
            "challenge" to challenge,
            "challenge_response" to certChain.toPem()
        )
        val response = httpClient.post(url, headers.toMap(), form.toMap(), null)
        HaapiLogger.info(
            javaClass,
            HAAPI_DRIVER_FLOW, "Received response for CAT challenge reply."
        )

        return when (response) {
            is HttpClient.Response.Success -> {
                // optString yields an empty string when "cat" is absent, so ensureNonEmpty throws
                // and a CatResponse never carries a blank token. The DPoP nonce, by contrast, may
                // be null.
                CatResponse(JSONObject(response.response).optString("cat").ensureNonEmpty(), response.dPoPNonce)
                    .also {
                        // The token and the nonce go through maskedValue, so their raw values are
                        // not written to debug logs.
                        HaapiLogger.debug(
                            javaClass,
                            HAAPI_DRIVER_FLOW, "Received HAAPI Access Token: %s",
                            mapOf(
                                "HAAPIAccessToken" to HaapiLogger.maskedValue(it.cat),
                                "nonce" to HaapiLogger.maskedValue(response.dPoPNonce)
                            )
                        )
                    }
            }

            is HttpClient.Response.Failure -> {
                // This check runs before the throwable is examined, so this one server reply
                // always becomes UnsupportedDeviceException. Both the error code and the
                // description must match exactly; any other description falls through to the
                // generic handling below.
                if (response.error == "invalid_input" && response.errorDescription == "Invalid Android Environment") {
                    throw HaapiUnrecoverableException.UnsupportedDeviceException(
                        response.error,
                        response.errorDescription
                    )
                }
                when (response.throwable) {
                    is IdsvrHaapiException, is HttpClientUnrecoverableException -> {
                        HaapiLogger.error(
                            javaClass,
                            HAAPI_DRIVER_FLOW, "Did not receive a HAAPI Access Token, but an error instead.",
                            response.throwable
                        )
                        throw response.throwable
                    }

                    else -> throw HaapiUnrecoverableException.UnexpectedException(
                        response.throwable as Exception,
                        response.errorDescription,
                        response.error
                    )
                }
            }
        }
    }
}

private const val FIELD_CAT = "cat"

private const val FIELD_CHALLENGE = "challenge"

private const val FIELD_CHALLENGE_RESPONSE = "challenge_response"

private const val ERROR_DESC_INVALID_ANDROID_ENVIRONMENT = "Invalid Android Environment"

private fun extractChallengeFrom(body: String): CatClient.ChallengeResponse {
    val value = JSONObject(body).optString(FIELD_CHALLENGE).ensureNonEmpty()

    // The hash is computed over the UTF-8 bytes of the challenge string, which is the default
    // charset of toByteArray in Kotlin.
    return CatClient.ChallengeResponse(value, value.toByteArray().sha256())
}

private fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

/**
 * also returns the receiver unchanged, so a valid value passes straight through. isBlank rejects
 * whitespace-only input: for example, "  " throws just like an empty string.
 */
private fun String.ensureNonEmpty(): String = also {
    if (isBlank())
        throw toParsingException("Missing challenge on challenge request.")
}
