/*
 * Narrows the generic operation so that its interaction must be a PollingModel and its error
 * interaction a FormModel.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import android.content.Intent

interface PollingOperationModel : UIModel.Operation {
    override val intent: Intent?
    override val interactionModel: PollingModel
    override val errorInteractionModel: FormModel?
    override val problem: UIModel.Problem

    /**
     * Returns true only when the polling interaction is a BankIdModel instance.
     */
    fun isBankId(): Boolean = interactionModel is BankIdModel
}
