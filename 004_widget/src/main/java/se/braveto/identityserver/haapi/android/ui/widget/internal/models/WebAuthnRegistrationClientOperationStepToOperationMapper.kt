/*
 * Turns a WebAuthn registration client-operation step into a WebAuthnRegistrationOperation UI
 * model. The map method converts the step's messages and links once and reuses them in every Form
 * it builds: one from the first continue form, an optional one from all fallback forms, and one
 * for each remaining action form. The injected mappers do all per-item conversion, and the step
 * itself is carried along in the result.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.content.Intent
import androidx.compose.runtime.internal.StabilityInferred
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnRegistrationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

@StabilityInferred(parameters = 1)
internal class WebAuthnRegistrationClientOperationStepToOperationMapper constructor(
    private val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>,
    private val actionFormsToInteractionItems: Mapper<List<Action.Form>, List<InteractionItem>>,
    private val linksToLinkItemModels: ListMapper<Link, LinkItemModel>,
    private val haapiResponseToProblem: Mapper<HaapiResponse, UIModel.Problem>,
    private val clientOperationActionModelToIntent: Mapper<ClientOperationActionModel, Intent?>
) : Mapper<WebAuthnRegistrationClientOperationStep, UIModel.Operation> {

    override fun map(input: WebAuthnRegistrationClientOperationStep): UIModel.Operation {
        val action = input.actionModel
        // first() throws NoSuchElementException when continueActions holds no Action.Form, so map
        // fails instead of returning for such a step.
        val mainAction = input.actionModel.continueActions
            .filterIsInstance<Action.Form>()
            .first()

        // Fallback forms are used twice: to build errorInteractionModel and to leave the same
        // forms out of otherActions further down.
        val errorActions = input.fallbackActions.filterIsInstance<Action.Form>()

        val mappedMessages = userMessagesToInfoMessageModels.map(input.messages)
        val mappedLinks = linksToLinkItemModels.map(input.links)
        // errorInteractionModel is null when there are no fallback forms; otherwise all fallback
        // forms become the items of a single Form, in their original order.
        val errorInteractionModel = if (errorActions.isNotEmpty()) {
            Form(
                templateArea = input.metadata?.templateArea,
                viewName = input.metadata?.viewName,
                messages = mappedMessages,
                items = actionFormsToInteractionItems.map(errorActions),
                links = mappedLinks
            )
        } else {
            null
        }

        // Each Action.Form in input.actions is kept only if doesNotContainAction and
        // isNotActionForBrowser both return true, and each kept form becomes its own one-item
        // Form; for example, three forms with one also among the fallbacks yield at most two
        // Forms.
        val otherActions = input.actions
            .asSequence()
            .filterIsInstance<Action.Form>()
            .filter {
                doesNotContainAction(
                    errorActions,
                    action = it
                )
            }
            .filter { isNotActionForBrowser(action = it) }
            .map {
                Form(
                    templateArea = input.metadata?.templateArea,
                    viewName = input.metadata?.viewName,
                    messages = mappedMessages,
                    items = actionFormsToInteractionItems.map(listOf(it)),
                    links = mappedLinks
                )
            }
            .toList()

        // The intent is derived from the action model alone and can be null, because the mapper's
        // output type is Intent?.
        val intent = clientOperationActionModelToIntent.map(input.actionModel)

        // Only mainAction goes into interactionModel. The other forms are carried separately in
        // otherActions.
        return WebAuthnRegistrationOperation(
            operationStep = input,
            actionModel = action,
            intent = intent,
            interactionModel = Form(
                templateArea = input.metadata?.templateArea,
                viewName = input.metadata?.viewName,
                messages = mappedMessages,
                items = actionFormsToInteractionItems.map(listOf(mainAction)),
                links = mappedLinks
            ),
            errorInteractionModel = errorInteractionModel,
            problem = haapiResponseToProblem.map(input),
            otherActions = otherActions,
            representationType = input.type.type
        )
    }
}
