/*
 * Adapts the CredentialParameter companion's parse into a (JSONObject) -> CredentialParameter
 * function value, unlike the other parse adapters here, which yield Credential.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import org.json.JSONObject

internal class WebAuthnRegistrationPublicKeyParse(private val receiver: ClientOperationActionModel.WebAuthnRegistration.PublicKey.CredentialParameter.Companion) : (JSONObject) -> ClientOperationActionModel.WebAuthnRegistration.PublicKey.CredentialParameter {
    /**
     * Whatever parse returns or throws passes straight back to the caller.
     */
    override fun invoke(json: JSONObject): ClientOperationActionModel.WebAuthnRegistration.PublicKey.CredentialParameter = receiver.parse(json)
}
