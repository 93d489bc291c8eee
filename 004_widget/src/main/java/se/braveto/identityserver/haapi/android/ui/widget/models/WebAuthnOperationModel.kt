/*
 * An operation that carries a client operation action model and a list of other interactions, and
 * adds both to the operation JSON.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

interface WebAuthnOperationModel : UIModel.Operation {
    val actionModel: ClientOperationActionModel
    val otherActions: List<UIModel.Interaction>

    override fun toJsonObject(): JSONObject =
        super.toJsonObject()
            .put("actionModel", actionModel.toJsonObject())
            .put("otherActions", toJsonArray(otherActions))

    /**
     * Builds a parameter map from the given parameters model. The keys and values are chosen by
     * each implementation.
     */
    fun buildParameters(params: WebAuthnOperationParametersModel): Map<String, Any>
}
