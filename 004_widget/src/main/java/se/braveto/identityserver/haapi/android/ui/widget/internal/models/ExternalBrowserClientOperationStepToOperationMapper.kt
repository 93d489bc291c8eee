/*
 * Builds the operation for an external browser step from the step and its action model. The
 * messages and links are mapped once and go into both forms: one built from the step's form
 * actions to present, the other from the action model's error actions. The intent is mapped from
 * the action model. The step itself is both kept as the operation step and mapped to the problem.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.content.Intent
import se.braveto.identityserver.haapi.android.sdk.models.ExternalBrowserClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Maps an external browser step to the operation that opens the page; the step's other forms are
 * its interaction, the operation's error forms the interaction shown when it fails.
 */
internal class ExternalBrowserClientOperationStepToOperationMapper(
    private val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>,
    private val actionFormsToInteractionItems: Mapper<List<Action.Form>, List<InteractionItem>>,
    private val linksToLinkItemModels: ListMapper<Link, LinkItemModel>,
    private val haapiResponseToProblem: Mapper<HaapiResponse, UIModel.Problem>,
    private val clientOperationActionModelToIntent: Mapper<ClientOperationActionModel, Intent?>
) : Mapper<ExternalBrowserClientOperationStep, UIModel.Operation> {

    override fun map(input: ExternalBrowserClientOperationStep): UIModel.Operation {
        // Mapped once and shared by both Form models below.
        val messages = userMessagesToInfoMessageModels.map(input.messages)
        val links = linksToLinkItemModels.map(input.links)
        // Only form actions can become items, so error actions of any other kind are dropped.
        val errorActions = input.actionModel.errorActions.filterIsInstance<Action.Form>()
        // The intent mapper's result may be null, and it is passed on as it is.
        return ExternalBrowserOperation(
            operationStep = input,
            intent = clientOperationActionModelToIntent.map(input.actionModel),
            interactionModel = Form(
                input.metadata?.templateArea, input.metadata?.viewName, messages,
                actionFormsToInteractionItems.map(input.actionsToPresent.filterIsInstance<Action.Form>()), links
            ),
            errorInteractionModel = errorActions.takeIf { it.isNotEmpty() }?.let {
                // Built only when there is at least one form error action; otherwise
                // errorInteractionModel is null rather than an empty form.
                Form(input.metadata?.templateArea, input.metadata?.viewName, messages, actionFormsToInteractionItems.map(it), links)
            },
            problem = haapiResponseToProblem.map(input),
            representationType = input.type.type
        )
    }
}
