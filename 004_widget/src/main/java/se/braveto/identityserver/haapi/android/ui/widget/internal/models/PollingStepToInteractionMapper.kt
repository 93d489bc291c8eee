/*
 * Builds the model shown while a polling step waits. The step's messages, links, main and cancel
 * actions, status and metadata are mapped once and then placed in either a BankId model or a
 * Polling model with the same values. The only test that picks between them is whether any action
 * is a client operation whose model is ClientOperationActionModel.BankId. The polling interval
 * comes from the constructor, not the step, so every model this mapper makes shares it.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import java.time.Duration
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.PollingStep
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItemAction
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.PollingModel

/**
 * Maps a polling step to its model, polled every [autoPollingDuration]; a step with a BankID
 * client operation becomes a BankID model.
 */
internal class PollingStepToInteractionMapper(
    private val autoPollingDuration: Duration,
    private val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>,
    private val actionFormToInteractionItemAction: Mapper<Action.Form, InteractionItemAction>,
    private val linksToLinkItemModels: ListMapper<Link, LinkItemModel>
) : Mapper<PollingStep, PollingModel> {

    /**
     * Example: actions of a form and a client operation with a BankId model give a BankId model. A
     * client operation of another kind, or none at all, gives a Polling model.
     */
    override fun map(input: PollingStep): PollingModel {
        val messageItems = userMessagesToInfoMessageModels.map(input.messages)
        val linkItems = linksToLinkItemModels.map(input.links)
        val mainAction = actionFormToInteractionItemAction.map(input.mainAction)
        // A step without a cancel action gives a null cancelAction in either model.
        val cancelAction = input.cancelAction?.let { actionFormToInteractionItemAction.map(it) }
        // any scans every action, so the BankId client operation need not come first.
        val isBankId = input.actions.any { it is Action.ClientOperation && it.model is ClientOperationActionModel.BankId }
        // The step tells no maximum wait, so there is no countdown.
        return if (isBankId) {
            BankId(
                messageItems = messageItems,
                linkItems = linkItems,
                mainAction = mainAction,
                cancelAction = cancelAction,
                autoPollingDuration = autoPollingDuration,
                status = input.properties.status.value,
                maxWaitTime = null,
                maxWaitRemainingTime = null,
                templateArea = input.metadata?.templateArea,
                viewName = input.metadata?.viewName,
                representationType = input.type.type
            )
        } else {
            // This branch passes the same values as the BankId branch, named in another order. A
            // field added to one branch must also be added to the other.
            Polling(
                messageItems = messageItems,
                templateArea = input.metadata?.templateArea,
                viewName = input.metadata?.viewName,
                mainAction = mainAction,
                cancelAction = cancelAction,
                autoPollingDuration = autoPollingDuration,
                status = input.properties.status.value,
                linkItems = linkItems,
                maxWaitTime = null,
                maxWaitRemainingTime = null,
                representationType = input.type.type
            )
        }
    }
}
