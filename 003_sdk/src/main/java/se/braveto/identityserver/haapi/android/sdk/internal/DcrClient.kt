/*
 * Fetches an access token for dynamic client registration by posting a client-credentials grant
 * with the "dcr" scope and this client id to the token endpoint. The returned string is what
 * DcrRepository.registerClient takes as its bearer token.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import java.net.URI
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

internal class DcrClient(
    val clientId: String,
    private val tokenEndpointUri: URI,
    private val httpClient: HttpClient
    )
{

    suspend fun getDcrAccessToken(onCoroutineContext: CoroutineContext): String {
        val httpHandleResult =
            httpClient.post(
                tokenEndpointUri,
                emptyMap(),
                mutableMapOf(
                    "scope" to "dcr",
                    "client_id" to clientId,
                    "grant_type" to "client_credentials"
                ),
                onCoroutineContext
            ).getOrThrow()

        // Only status 200 is accepted. Any other status, including other 2xx codes, throws with
        // the status and response body.
        if (httpHandleResult.responseCode == 200) {
            val responseJson = JSONObject(httpHandleResult.response)
            // getString throws a JSONException when access_token is absent from the body.
            val dcrAccessToken = responseJson.getString("access_token")
            return dcrAccessToken
        } else {
            throw IllegalStateException("Unexpected status code for DCR access token: ${httpHandleResult.responseCode} - expected 200; ${httpHandleResult.response}")
        }
    }
}
