/*
 * Holds a WebAuthn registration client operation as a parcelable model and turns the
 * authenticator's registration result into request parameters. Callers pass a
 * WebAuthnRegistrationOperationParameters to buildParameters, which hands its fields to the
 * operation step. Any other parameter type is logged and yields an empty map. The JSON form
 * extends the inherited one with the step, and toString uses that JSON.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.content.Intent
import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnRegistrationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel
import se.braveto.identityserver.haapi.android.ui.widget.models.WebAuthnOperationModel
import se.braveto.identityserver.haapi.android.ui.widget.models.WebAuthnOperationParametersModel

@Parcelize
internal data class WebAuthnRegistrationOperation(
    val operationStep: WebAuthnRegistrationClientOperationStep,
    override val actionModel: ClientOperationActionModel,
    override val intent: Intent?,
    override val interactionModel: FormModel?,
    override val errorInteractionModel: UIModel.Interaction?,
    override val problem: UIModel.Problem,
    override val otherActions: List<UIModel.Interaction>,
    override val representationType: String?
) : WebAuthnOperationModel, Parcelable {

    override fun toJsonObject(): JSONObject {
        // Adds the step's string form under "operationStep" to the object built by the interface,
        // so it also shows in toString output.
        return super.toJsonObject().put("operationStep", operationStep.toString())
    }

    override fun toString(): String = toJsonString()

    /**
     * The argument order matters: public key, client data JSON, attestation object, the WebAuthn
     * credential type "public-key", then the credential id.
     */
    override fun buildParameters(params: WebAuthnOperationParametersModel): Map<String, Any> =
        when (params) {
            is WebAuthnRegistrationOperationParameters ->
                operationStep.buildParameters(
                    params.publicKey, params.clientDataJSON, params.attestationObject,
                    "public-key", params.credentialId
                )

            else -> {
                HaapiLogger.error(
                    this::class.java,
                    UIWidgetFollowUpTag.HAAPI_UI_DATA,
                    "Invalid webauthn parameters type provided: $params."
                )
                // Returns an empty map instead of throwing, so a wrong parameters type shows up
                // only in the log.
                emptyMap()
            }
        }
}
