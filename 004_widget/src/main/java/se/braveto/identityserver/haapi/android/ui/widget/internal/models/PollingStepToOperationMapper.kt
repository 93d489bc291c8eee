/*
 * Wraps a polling step that starts a client operation in a PollingOperation. The first client
 * operation action gives the intent. The whole step goes through the injected polling mapper to
 * give the model that keeps polling. That operation's form error actions, if any, give a fallback
 * form with the step's messages and links. The problem is built from the whole step, so it names
 * the same first client operation.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.content.Intent
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.PollingStep
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.PollingModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Maps a polling step with a client operation, such as starting the BankID app, to an operation
 * whose interaction keeps polling.
 *
 * @throws IllegalStateException for a step without a client operation, which is an interaction.
 */
internal class PollingStepToOperationMapper(
    private val clientOperationActionModelToIntent: Mapper<ClientOperationActionModel, Intent?>,
    private val pollingStepToPollingModel: Mapper<PollingStep, PollingModel>,
    private val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>,
    private val actionFormsToInteractionItems: Mapper<List<Action.Form>, List<InteractionItem>>,
    private val linksToLinkItemModels: ListMapper<Link, LinkItemModel>,
    private val haapiResponseToProblem: Mapper<HaapiResponse, UIModel.Problem>
) : Mapper<PollingStep, UIModel.Operation> {

    /**
     * Example: a step with no client operation action throws before any other mapper runs. With
     * two of them, only the first one's intent and error actions are used.
     */
    @Throws(IllegalStateException::class)
    override fun map(input: PollingStep): UIModel.Operation {
        val operation = input.actions.filterIsInstance<Action.ClientOperation>().firstOrNull()
            ?: throw IllegalStateException("The polling step has no client operation.")
        // Error actions of other kinds are dropped. When none are forms, errorInteractionModel is
        // null.
        val errorActions = operation.model.errorActions.filterIsInstance<Action.Form>()
        return PollingOperation(
            intent = clientOperationActionModelToIntent.map(operation.model),
            interactionModel = pollingStepToPollingModel.map(input),
            errorInteractionModel = errorActions.takeIf { it.isNotEmpty() }?.let {
                // Messages and links are mapped only inside this let, so nothing is mapped when
                // there is no error form. The polling mapper maps them separately for the
                // interaction model.
                Form(
                    input.metadata?.templateArea, input.metadata?.viewName,
                    userMessagesToInfoMessageModels.map(input.messages),
                    actionFormsToInteractionItems.map(it), linksToLinkItemModels.map(input.links)
                )
            },
            problem = haapiResponseToProblem.map(input),
            representationType = input.type.type
        )
    }
}
