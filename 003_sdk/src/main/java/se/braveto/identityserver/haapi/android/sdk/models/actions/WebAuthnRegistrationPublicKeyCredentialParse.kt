/*
 * Lets code that expects a (JSONObject) -> Credential call Credential's companion parser, and
 * invoke only delegates.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import org.json.JSONObject

internal class WebAuthnRegistrationPublicKeyCredentialParse(private val receiver: Credential.Companion) : (JSONObject) -> Credential {
    override fun invoke(json: JSONObject): Credential = receiver.parse(json)
}
