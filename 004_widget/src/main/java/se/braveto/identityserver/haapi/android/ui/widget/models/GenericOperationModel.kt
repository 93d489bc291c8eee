/*
 * Operation model for a generic client operation action, whose JSON adds that action's own JSON to
 * the inherited operation output.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import android.content.Intent
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

/**
 * A contract for [Operation] Model used to describe a [Operation] action.
 * See [UIModel.Operation]
 */
interface GenericOperationModel : UIModel.Operation {

    val actionModel: ClientOperationActionModel.Generic

    override val intent: Intent?

    override val interactionModel: FormModel?

    override val errorInteractionModel: UIModel.Interaction?

    override val problem: UIModel.Problem

    /**
     * JSONObject.put returns the same object, so the action's JSON is written under "actionModel"
     * into the parent's JSON and that single object is returned.
     */
    override fun toJsonObject(): JSONObject = super.toJsonObject().put("actionModel", actionModel.toJsonObject())
}
