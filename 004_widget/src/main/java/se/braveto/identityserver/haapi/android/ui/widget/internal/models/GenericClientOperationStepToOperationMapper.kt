/*
 * Turns a client operation step of no known kind into a GenericOperation. The step's action model
 * goes to the injected intent mapper. Its form actions become the form shown while the operation
 * runs. The form actions among the action model's error actions become a second form. Both forms
 * share the messages and links, which are mapped once and reused, and the problem is built from
 * the whole step.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.content.Intent
import se.braveto.identityserver.haapi.android.sdk.models.GenericClientOperationStep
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
 * Maps a client operation this widget does not know to an operation; its intent is null unless the
 * operation gives a link, so its error forms, if any, are shown instead.
 */
internal class GenericClientOperationStepToOperationMapper(
    private val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>,
    private val actionFormsToInteractionItems: Mapper<List<Action.Form>, List<InteractionItem>>,
    private val linksToLinkItemModels: ListMapper<Link, LinkItemModel>,
    private val haapiResponseToProblem: Mapper<HaapiResponse, UIModel.Problem>,
    private val clientOperationActionModelToIntent: Mapper<ClientOperationActionModel, Intent?>
) : Mapper<GenericClientOperationStep, UIModel.Operation> {

    /**
     * Example: a step with one form action and no error actions gives an interactionModel Form
     * holding the items mapped from that action, and a null errorInteractionModel.
     */
    override fun map(input: GenericClientOperationStep): UIModel.Operation {
        val messages = userMessagesToInfoMessageModels.map(input.messages)
        val links = linksToLinkItemModels.map(input.links)
        // Only form actions are kept from either list. Actions of any other kind are dropped
        // without error.
        val forms = input.actions.filterIsInstance<Action.Form>()
        val errorActions = input.actionModel.errorActions.filterIsInstance<Action.Form>()
        return GenericOperation(
            actionModel = input.actionModel,
            intent = clientOperationActionModelToIntent.map(input.actionModel),
            interactionModel = forms.takeIf { it.isNotEmpty() }?.let {
                Form(input.metadata?.templateArea, input.metadata?.viewName, messages, actionFormsToInteractionItems.map(it), links)
            },
            errorInteractionModel = errorActions.takeIf { it.isNotEmpty() }?.let {
                // The error form repeats the step's metadata, messages and links, and these are
                // the same list objects the main form holds.
                Form(input.metadata?.templateArea, input.metadata?.viewName, messages, actionFormsToInteractionItems.map(it), links)
            },
            problem = haapiResponseToProblem.map(input),
            representationType = input.type.type
        )
    }
}
