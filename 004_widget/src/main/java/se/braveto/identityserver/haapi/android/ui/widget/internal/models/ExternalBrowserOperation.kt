package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.content.Intent
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.sdk.models.ExternalBrowserClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.FormOperationModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Implementation of [FormOperationModel] for an external browser flow: [intent] opens the page,
 * and the intent that brings the user back to the app gives the parameters of [formActionModel].
 */
@Parcelize
internal data class ExternalBrowserOperation(
    val operationStep: ExternalBrowserClientOperationStep,
    override val intent: Intent?,
    override val interactionModel: FormModel,
    override val errorInteractionModel: UIModel.Interaction?,
    override val problem: UIModel.Problem,
    override val representationType: String?
) : FormOperationModel {

    /**
     * Both formActionModel and buildParameters are read from operationStep, so parcelling the step
     * carries them too.
     */
    override val formActionModel: FormActionModel
        get() = operationStep.continueFormActionModel

    /**
     * A reference bound to this step, so the parameters are built against its own data.
     */
    override val buildParameters: (Intent) -> Map<String, Any>
        get() = operationStep::buildParameters

    override fun toString(): String = toJsonString()
}
