/*
 * Holds a mapped WebAuthn authentication step together with its UI models and intent, as a
 * Parcelable model that can be written to a Parcel. buildParameters turns assertion values from
 * the authenticator into request parameters by passing them to the wrapped step. The JSON and
 * string forms build on the interface defaults and add the step itself.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.content.Intent
import android.os.Parcelable

import androidx.compose.runtime.internal.StabilityInferred

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnAuthenticationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel
import se.braveto.identityserver.haapi.android.ui.widget.models.WebAuthnOperationModel
import se.braveto.identityserver.haapi.android.ui.widget.models.WebAuthnOperationParametersModel

@StabilityInferred(0)
@Parcelize
internal data class WebAuthnAuthenticationOperation(
    val operationStep: WebAuthnAuthenticationClientOperationStep,
    override val actionModel: ClientOperationActionModel,
    override val intent: Intent?,
    override val interactionModel: FormModel?,
    override val errorInteractionModel: UIModel.Interaction?,
    override val problem: UIModel.Problem,
    override val otherActions: List<UIModel.Interaction>,
    override val representationType: String?
) : WebAuthnOperationModel, Parcelable
{

    override fun buildParameters(params: WebAuthnOperationParametersModel): Map<String, Any> {
        // Only WebAuthnAuthenticationOperationParameters is accepted. Any other parameters type is
        // logged as an error and yields an empty map rather than an exception, so callers must
        // handle an empty result.
        val parameters = params as? WebAuthnAuthenticationOperationParameters
        if (parameters == null) {
            HaapiLogger.error(
                this::class.java,
                UIWidgetFollowUpTag.HAAPI_UI_DATA,
                "Invalid webauthn parameters type provided: $params."
            )

            return emptyMap()
        }

        // The assertion fields are passed to the step in this fixed order, and the credential type
        // is always the literal public-key.
        return operationStep.buildParameters(
            parameters.authenticatorData,
            parameters.clientDataJSON,
            parameters.signature,
            parameters.userHandle,
            parameters.credentialId,
            "public-key"
        )
    }

    override fun toJsonString(): String {
        return super.toJsonString()
    }

    override fun toJsonObject(): JSONObject {
        // Adds the step, as its toString text, under the operationStep key on top of the
        // interface's default JSON.
        return super.toJsonObject()
            .put("operationStep", operationStep.toString())
    }

    // Returns the JSON text, so logging or printing this object shows the same content as
    // toJsonString.
    override fun toString(): String {
        return toJsonString()
    }
}
