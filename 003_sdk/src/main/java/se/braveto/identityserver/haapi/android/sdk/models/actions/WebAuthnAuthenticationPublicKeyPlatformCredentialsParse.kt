/*
 * Exposes Credential.Companion.parse as a function object, and each invoke forwards the given
 * JSONObject unchanged.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import org.json.JSONObject

internal class WebAuthnAuthenticationPublicKeyPlatformCredentialsParse(private val receiver: Credential.Companion) : (JSONObject) -> Credential {
    override fun invoke(json: JSONObject): Credential = receiver.parse(json)
}
