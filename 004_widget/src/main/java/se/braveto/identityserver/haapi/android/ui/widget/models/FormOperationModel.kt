package se.braveto.identityserver.haapi.android.ui.widget.models

import android.content.Intent
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel

/**
 * A contract for [Operation] model when triggered during a [FormModel] interaction
 */
interface FormOperationModel : UIModel.Operation {

    /**
     * As a result of submitting the Form using the [FormModel.submitInput] method, this is the
     * form api that was triggered based on the rel [ApiActionOptions.Rel.FORM]
     */
    val formActionModel: FormActionModel

    /**
     * The [FormModel] interaction associated with this operation
     */
    override val interactionModel: FormModel

    /** @return the [intent] parameter used to create this operation */
    override val intent: Intent?

    val buildParameters: (Intent) -> Map<String, Any>

    /**
     * Interaction to fall back to when the form submission fails, or null when there is none to
     * show.
     */
    override val errorInteractionModel: UIModel.Interaction?

    override val problem: UIModel.Problem

    /**
     * buildParameters is a function, so only its toString text lands in the JSON; the parameters
     * it would build from an Intent are never serialized here. The interactionModel, intent and
     * problem are also not added by this override beyond what the parent writes.
     */
    override fun toJsonObject(): JSONObject = super.toJsonObject().put("formActionModel", formActionModel.toJsonObject())
        .put("buildParameters", buildParameters.toString())
}
