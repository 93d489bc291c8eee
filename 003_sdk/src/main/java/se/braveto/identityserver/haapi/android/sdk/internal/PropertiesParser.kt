/*
 * Builds typed Properties from a representation's optional "properties" object, choosing the model
 * by the RepresentationType passed in. Polling steps and OAuth authorization responses get typed
 * fields, and any other type gets GenericProperties. Each result keeps the whole properties object
 * as a JSON string.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.PollingStatus
import se.braveto.identityserver.haapi.android.sdk.models.Properties
import se.braveto.identityserver.haapi.android.sdk.models.RepresentationType

object PropertiesParser {
    fun parse(jsonObject: JSONObject, type: RepresentationType): Properties? = parsing("Properties") {
        // Without a "properties" object, optJSONObject gives null, so the let is skipped and the
        // block yields null instead of throwing.
        jsonObject.optJSONObject("properties")?.let { properties ->
            val rawJsonPropertiesString = properties.toString()

            when (type) {
                // "status" is read with getString, so a polling step without it fails to parse.
                RepresentationType.POLLING_STEP -> Properties.Polling(
                    recipientOfCommunication = properties.stringOpt(
                        "recipientOfCommunication"
                    ),
                    status = PollingStatus.from(
                        properties.getString(
                            "status"
                        )
                    ),
                    rawJsonString = rawJsonPropertiesString
                )

                // "code" is required, while scope, state and "id_token" may be absent.
                RepresentationType.OAUTH_AUTHORIZATION_RESPONSE -> Properties.OAuthAuthorizationResponse(
                    scope = properties.stringOpt("scope"),
                    state = properties.stringOpt("state"),
                    code = properties.getString("code"),
                    idToken = properties.stringOpt("id_token"),
                    rawJsonString = rawJsonPropertiesString
                )

                else -> Properties.GenericProperties(
                    rawJsonString = rawJsonPropertiesString
                )
            }
        }
    }
}
