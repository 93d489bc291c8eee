/*
 * Carries a client operation of no known kind. It holds the action model it came from and an
 * intent, which is null when none was built. It also holds an optional form for while the
 * operation runs, an optional form for after it fails, and the problem for when it cannot run.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.content.Intent
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.GenericOperationModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Implementation of [GenericOperationModel].
 */
@Parcelize
internal data class GenericOperation(
    override val actionModel: ClientOperationActionModel.Generic,
    override val intent: Intent?,
    override val interactionModel: FormModel?,
    override val errorInteractionModel: UIModel.Interaction?,
    override val problem: UIModel.Problem,
    override val representationType: String?
) : GenericOperationModel {
    /**
     * Replaces the data class's generated toString with toJsonString.
     */
    override fun toString(): String = toJsonString()
}
