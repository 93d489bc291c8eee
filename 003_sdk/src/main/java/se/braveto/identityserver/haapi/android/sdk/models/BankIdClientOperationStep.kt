/*
 * Models a BankID client-operation step that can be passed between Android components. The
 * uriToLaunch, continueActions and errorActions getters read straight from the BankID action
 * model. The JSON form is the HaapiRepresentation one with the action model added, and toString
 * returns that JSON text.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.net.Uri
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

@Parcelize
data class BankIdClientOperationStep(
    val activationLink: Link?,
    override val actionModel: ClientOperationActionModel.BankId,
    override val metadata: Metadata?,
    override val type: RepresentationType,
    override val actions: List<Action>,
    override val links: List<Link>,
    override val messages: List<UserMessage>,
    override val properties: Properties?,
): HaapiRepresentation, ClientOperationStep {

    /**
     * Computed on each access from actionModel, so it always matches the model's current value.
     */
    val uriToLaunch: Uri
        get() = actionModel.uriToLaunch

    val continueActions: List<Action>
        get() = actionModel.continueActions

    val errorActions: List<Action>
        get() = actionModel.errorActions

    override fun toJsonObject(): JSONObject {
        // The qualifier picks HaapiRepresentation's implementation explicitly, and "actionModel"
        // is then added to the object it returns.
        val jsonObject = super<HaapiRepresentation>.toJsonObject()
            .put("actionModel", actionModel.toJsonObject())

        return jsonObject
    }

    override fun toJsonString(): String {
        return super<HaapiRepresentation>.toJsonString()
    }

    override fun toString(): String {
        return toJsonString()
    }
}
