package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.content.Intent
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.PollingModel
import se.braveto.identityserver.haapi.android.ui.widget.models.PollingOperationModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Implementation of [PollingOperationModel]: a polling step whose client operation, such as
 * starting the BankID app, runs through [intent] while [interactionModel] keeps polling.
 */
@Parcelize
internal data class PollingOperation(
    override val intent: Intent?,
    override val interactionModel: PollingModel,
    override val errorInteractionModel: FormModel?,
    override val problem: UIModel.Problem,
    override val representationType: String?
) : PollingOperationModel {
    /**
     * Gives the JSON form. The intent may be null, but problem is never null, so there is always
     * something to show in its place.
     */
    override fun toString(): String = toJsonString()
}
