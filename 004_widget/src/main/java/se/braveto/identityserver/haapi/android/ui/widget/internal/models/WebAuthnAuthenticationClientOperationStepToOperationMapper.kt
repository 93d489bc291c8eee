/*
 * Turns a WebAuthn authentication client-operation step into a UI operation model. The map method
 * takes the first form among the continue actions as the main interaction. It builds an optional
 * error interaction from the fallback forms. Each remaining form in the step's actions becomes its
 * own Form, except fallback duplicates and forms rejected by the browser check. Every Form built
 * here shares the step's template area, view name, mapped messages and mapped links, while the
 * injected mappers supply the intent and the problem model.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.content.Intent

import androidx.compose.runtime.internal.StabilityInferred

import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnAuthenticationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

@StabilityInferred(1)
internal class WebAuthnAuthenticationClientOperationStepToOperationMapper(
    private val userMessagesToInfoMessageModels: ListMapper<in UserMessage, out InfoMessageModel>,
    private val actionFormsToInteractionItems: Mapper<in List<Action.Form>, out List<InteractionItem>>,
    private val linksToLinkItemModels: ListMapper<in Link, out LinkItemModel>,
    private val haapiResponseToProblem: Mapper<in HaapiResponse, out UIModel.Problem>,
    private val clientOperationActionModelToIntent: Mapper<in ClientOperationActionModel, Intent?>
) : Mapper<WebAuthnAuthenticationClientOperationStep, UIModel.Operation> {

    override fun map(input: WebAuthnAuthenticationClientOperationStep): UIModel.Operation {
        val action = input.actionModel
        // The first Form among the continue actions becomes the main interaction; first() throws
        // NoSuchElementException if there is none, so a step without such a form cannot be mapped.
        val actionForm = action
            .continueActions
            .filterIsInstance<Action.Form>()
            .first()
        // Fallback forms feed the error interaction below and are also excluded from otherActions.
        val errorActions = input.fallbackActions.filterIsInstance<Action.Form>()

        // Messages and links are mapped once here and the same results are reused in every Form
        // built below.
        val infoMessages = userMessagesToInfoMessageModels.map(input.messages)
        val mappedLinks = linksToLinkItemModels.map(input.links)

        // All fallback forms go into one shared Form; with no fallback forms,
        // errorInteractionModel stays null.
        val errorInteractionModel = if (errorActions.isNotEmpty()) {
            Form(
                input.metadata?.templateArea,
                input.metadata?.viewName,
                infoMessages,
                actionFormsToInteractionItems.map(errorActions),
                mappedLinks)
        } else {
            null
        }

        // Each form that passes both filters yields a separate Form holding only that action. For
        // example, three forms in actions, one of which is also a fallback, give at most two
        // entries.
        val otherActions = input.actions
            .asSequence()
            .filterIsInstance<Action.Form>()
            .filter { doesNotContainAction(errorActions, it) }
            .filter { isNotActionForBrowser(it) }
            .map {
                Form(
                    input.metadata?.templateArea,
                    input.metadata?.viewName,
                    infoMessages,
                    actionFormsToInteractionItems.map(listOf(it)),
                    mappedLinks)
            }
            .toList()

        // The intent is nullable, so the operation can still be built when the mapper produces no
        // intent.
        val intent = clientOperationActionModelToIntent.map(input.actionModel)

        return WebAuthnAuthenticationOperation(
            operationStep = input,
            actionModel = input.actionModel,
            intent = intent,
            interactionModel = Form(
                input.metadata?.templateArea,
                input.metadata?.viewName,
                infoMessages,
                actionFormsToInteractionItems.map(listOf(actionForm)),
                mappedLinks),
            errorInteractionModel = errorInteractionModel,
            problem = haapiResponseToProblem.map(input),
            otherActions = otherActions,
            representationType = input.type.type
        )
    }

}
