/*
 * Converts an InteractiveFormStep into a UIModel.Interaction using injected mappers for action
 * forms, links and user messages. When every message is content-styled and the step has exactly
 * one action, messages are folded into the item list; otherwise they stay a separate bundle. Null
 * metadata yields null template area and view name.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.InteractiveFormStep
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

class InteractiveFormStepToInteractionMapper constructor(
    private val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>,
    private val actionFormsToInteractionItems: Mapper<List<Action.Form>, List<InteractionItem>>,
    private val linksToLinkItemModels: ListMapper<Link, LinkItemModel>,
    private val userMessagesToInteractionItems: ListMapper<UserMessage, InteractionItem>
) : Mapper<InteractiveFormStep, UIModel.Interaction> {

    override fun map(input: InteractiveFormStep): UIModel.Interaction {

        // Kept mutable because content-only messages may be spliced into it below.
        val interactionItems: MutableList<InteractionItem> = actionFormsToInteractionItems.map(input.actions).toMutableList()
        var messagesBundle: List<InfoMessageModel> = emptyList()

        val messages = userMessagesToInfoMessageModels.map(input.messages)
        // all on an empty list is true, so no messages plus one action still takes the content
        // branch, adding nothing.
        val isContentOnlyMessagesAndActions =
                messages.all { it.messageStyleAttribute == MessageStyleAttribute.CONTENT }
                && input.actions.size == 1

        if (isContentOnlyMessagesAndActions) {
            val contentTextInteractions = userMessagesToInteractionItems.map(input.messages)
            // Index 1 places messages after the first item; one form item plus two CONTENT
            // messages gives item, message, message.
            interactionItems.addAll(1, contentTextInteractions)
        } else {
            // Any non-content message, such as an error, keeps every message in the separate
            // bundle.
            messagesBundle = messages
        }

        return Form(
            templateArea = input.metadata?.templateArea,
            viewName = input.metadata?.viewName,
            messages = messagesBundle,
            items = interactionItems,
            links = linksToLinkItemModels.map(input.links),
            interactiveFormStepType = input.type.type
        )
    }
}
