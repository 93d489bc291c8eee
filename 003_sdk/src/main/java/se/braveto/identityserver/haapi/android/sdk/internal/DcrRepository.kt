/*
 * Registers dynamic clients and caches their credentials on the device, keyed by the template
 * client id that is sent as software_id. registerClient checks the private shared preferences
 * store first. It posts to the registration endpoint only when no entry exists, then saves the
 * returned client_id, client_secret and scope as a JSON string under the template id. The other
 * methods read, test, remove or wipe those entries, so after removal the next registerClient call
 * registers again.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.internal.AuthenticationMethod

internal class DcrRepository(
    provider: (URL) -> HttpURLConnection,
    authenticationMethod: AuthenticationMethod.Mtls?,
    context: Context
) {
    /**
     * toMap and clientDataFromJSONObject use the same three keys, so an entry written by
     * registerClient reads back with the same values.
     */
    data class ClientData(
        val clientId: String,
        val clientSecret: String,
        val scope: String
    )
    {
        fun toMap(): Map<String, String> {
            return mapOf(
                KEY_CLIENT_ID to clientId,
                KEY_CLIENT_SECRET to clientSecret,
                KEY_SCOPE to scope
            )
        }

        companion object {
            private const val KEY_CLIENT_ID = "client_id"
            private const val KEY_CLIENT_SECRET = "client_secret"
            private const val KEY_SCOPE = "scope"

            /**
             * Throws a JSONException if any of the three keys is missing, and
             * getDcrClientDataForTemplateClientId passes that on to its callers.
             */
            internal fun clientDataFromJSONObject(jsonObject: JSONObject): ClientData {
                val clientId = jsonObject.getString(KEY_CLIENT_ID)
                val clientSecret = jsonObject.getString(KEY_CLIENT_SECRET)
                val scope = jsonObject.getString(KEY_SCOPE)
                return ClientData( clientId, clientSecret, scope)
            }
        }
    }

    private val httpClient : HttpClient = HttpClient(provider, authenticationMethod, null)
    private val sharedPreferences : SharedPreferences = context
                                                             .getSharedPreferences(
                                                                 KEY_SHARED_PREFERENCES_NAME,
                                                                 Context.MODE_PRIVATE)

    @SuppressWarnings("InvalidUseOfNullCast")
    internal suspend fun registerClient(dcrAccessToken: String,
                                        templateClientId: String,
                                        dcrEndpointUri: URI,
                                        onCoroutineContext: CoroutineContext): ClientData {

        // A cached entry skips the network call entirely. Repeat calls for the same template id
        // return the stored credentials and ignore the token and endpoint passed in.
        getDcrClientDataForTemplateClientId(templateClientId)?.also { clientData ->
            return clientData
        }

        // The request body holds only software_id, set to the template id.
        val formData : MutableMap<String, Any> = mutableMapOf("software_id" to templateClientId)

        try {
            val httpHandleResult =
                httpClient.post(dcrEndpointUri, mapOf(
                    "Content-Type" to "application/json",
                    "Authorization" to "Bearer $dcrAccessToken"
                ),
                    formData,
                    onCoroutineContext
                ).getOrThrow()

            // Only 201 is treated as success. Other statuses throw, and the catch below logs and
            // rethrows them.
            if (httpHandleResult.responseCode == 201) {
                val responseJson = JSONObject(httpHandleResult.response)

                val clientId = responseJson.getString("client_id")
                val clientSecret = responseJson.getString("client_secret")
                val scope = responseJson.getString("scope")
                val clientData = ClientData( clientId, clientSecret, scope)

                // apply writes to disk asynchronously, but the in-memory preferences update at
                // once, so a following hasTemplateClientId sees the entry.
                val editor = sharedPreferences.edit()
                editor.putString(templateClientId, JSONObject(clientData.toMap()).toString())
                editor.apply()

                return clientData
            } else {
                throw IllegalStateException("Unexpected status code for registration: ${httpHandleResult.responseCode} - expected 201; ${httpHandleResult.response}")
            }
        }
        catch (e: Exception) {
            // Every failure is logged and then rethrown unchanged, including transport errors,
            // JSON errors and the status exception above.
            HaapiLogger.error(
                this::class.java,
                SdkFollowUpTag.HAAPI_SDK_DCR,
                "An exception occurs when registering a client.",
                e
            )
            throw e
        }
    }


    internal fun removeTemplateClientId(templateClientId: String) {
        sharedPreferences
            .edit()
            .remove(templateClientId)
            .apply()
    }

    internal fun hasTemplateClientId(templateClientId: String): Boolean
        = sharedPreferences.contains(templateClientId)


    /**
     * Returns null when nothing is stored for the id. A stored value that is not valid JSON or
     * lacks a key throws instead.
     */
    internal fun getDcrClientDataForTemplateClientId(templateClientId: String): ClientData? {
        val savedDynamicClient = sharedPreferences.getString(templateClientId, null)
        return if (null != savedDynamicClient)
            ClientData.clientDataFromJSONObject(JSONObject(savedDynamicClient))
        else
            null
    }

    /**
     * Removes every cached client, not just one template id.
     */
    internal fun clear() {
        sharedPreferences.edit().clear().apply()
    }

    companion object {

        private const val KEY_SHARED_PREFERENCES_NAME = "se.braveto.identityserver.haapi.android.sdk.dcr-registry"
    }
}
