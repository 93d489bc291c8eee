/*
 * Builds a Form whose only form action is the step's redirect action, placed with the step's
 * messages and links and its metadata's template area and view name. No other action of the step
 * is read.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.RedirectionStep
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Maps a redirection step that was not followed automatically to a form whose button follows it.
 */
internal class RedirectionStepToInteractionMapper(
    private val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>,
    private val actionFormsToInteractionItems: Mapper<List<Action.Form>, List<InteractionItem>>,
    private val linksToLinkItemModels: ListMapper<Link, LinkItemModel>
) : Mapper<RedirectionStep, UIModel.Interaction> {

    /**
     * Wrapping redirectAction in a one-element list lets the shared list-based form-items mapper
     * handle it. The form's items always come from that single action.
     */
    override fun map(input: RedirectionStep): UIModel.Interaction = Form(
        input.metadata?.templateArea,
        input.metadata?.viewName,
        userMessagesToInfoMessageModels.map(input.messages),
        actionFormsToInteractionItems.map(listOf(input.redirectAction)),
        linksToLinkItemModels.map(input.links)
    )
}
