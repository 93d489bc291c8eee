/*
 * Reads the "type" string of a JSON representation, maps it to a RepresentationType, and hands the
 * object to the Parser function for that category, which builds the HaapiResponse. The four
 * interactive step kinds share one parser and are told which kind they are by the type argument.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.Parser.parseContinueSameStep
import se.braveto.identityserver.haapi.android.sdk.internal.Parser.parseInteractiveStep
import se.braveto.identityserver.haapi.android.sdk.internal.Parser.parseOauthAuthorizationResponse
import se.braveto.identityserver.haapi.android.sdk.internal.Parser.parsePollingStep
import se.braveto.identityserver.haapi.android.sdk.internal.Parser.parseRedirectionStep
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.RepresentationType

internal object RepresentationParser {

    fun parse(jsonObject: JSONObject): HaapiResponse {
        // getString throws when "type" is absent or null, so every representation must carry it.
        val type = RepresentationType.from(jsonObject.getString("type"))
        // With no else branch, adding a RepresentationType needs a branch here before this
        // compiles.
        return when (type) {
            RepresentationType.AUTHENTICATION_STEP,
            RepresentationType.USER_CONSENT_STEP,
            RepresentationType.CONSENTOR_STEP,
            RepresentationType.REGISTRATION_STEP -> parseInteractiveStep(jsonObject, type)
            RepresentationType.REDIRECTION_STEP -> parseRedirectionStep(jsonObject, type)
            RepresentationType.POLLING_STEP -> parsePollingStep(jsonObject, type)
            // This is the only branch that does not pass the type on to its parser.
            RepresentationType.CONTINUE_SAME_STEP -> parseContinueSameStep(jsonObject)
            RepresentationType.OAUTH_AUTHORIZATION_RESPONSE -> parseOauthAuthorizationResponse(
                jsonObject, type
            )
        }
    }
}
