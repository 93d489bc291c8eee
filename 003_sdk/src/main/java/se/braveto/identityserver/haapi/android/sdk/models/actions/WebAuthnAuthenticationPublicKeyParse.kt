/*
 * Wraps Credential's companion so its parse can be passed wherever a (JSONObject) -> Credential
 * function is expected.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import org.json.JSONObject

internal class WebAuthnAuthenticationPublicKeyParse(private val receiver: Credential.Companion) : (JSONObject) -> Credential {
    override fun invoke(json: JSONObject): Credential = receiver.parse(json)
}
